/*
 * Shows a full-screen, non-cancelable promo dialog for the current user in one of three modes:
 * campaign, birthday or generic. newInstance reads the user's rights and tablet campaign promos
 * into companion fields. onCreateView then uses those fields to choose the title, description and
 * button text, and to render a Compose PromoPage. In campaign mode, a LaunchedEffect recomputes
 * the countdown every second from the campaign expiry. A main-thread handler schedules both the
 * auto-dismiss and the sound played in onResume, and onDismiss cancels both and notifies the
 * activity.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.FrameLayout
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.model.Right
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.delay

class Promo : BaseDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(title: String?) = Promo().apply {
            val currentUser = CurrentUser.getInstance()
            currentUser?.let {
                rights = it.rights
                campaign = false
                // Birthday mode starts on only when some right has the key "birthday".
                birthday = rights.any { "birthday" == it.key }
                // Each campaign promo sets campaign to true and overwrites promo, so promo ends up
                // as the last entry in the list.
                it.campaignPromosForTablet.forEach { p ->
                    campaign = true
                    promo = p
                }

                // This fallback turns birthday mode on from the user's own birthday only when
                // there are no rights and no campaign at all.
                if (!birthday && rights.isEmpty() && !campaign && it.isHisBirthday) {
                    birthday = true
                }
            }
            arguments = Bundle().apply {
                putString("title", title)
            }
        }

        /**
         * These fields belong to the companion, so every Promo instance shares them, and a dialog
         * shows whatever the latest newInstance call stored.
         */
        private var promo: Product? = null
        private var birthday = false
        private var campaign = false
        private var rights: List<Right> = emptyList()
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onDismiss, so the delayed auto-dismiss does nothing once the dialog has already
     * closed.
     */
    private var dismissed = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dialog = dialog!!
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(0))
        // Android requires requestFeature to be called before content is added to the window, so
        // it runs here, ahead of building the view.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())

        val ctx = requireContext()
        val user = CurrentUser.getInstance()

        // Title, description and OK-button text are fixed here.
        // The countdown itself is live state — re-emitted every second
        // by the LaunchedEffect on the ComposeView further down.
        var title = if (campaign) "" else ctx.getString(R.string.tapp_promo_title)
        val product: Product? = promo
        var description = AnnotatedString(if (campaign) ctx.getString(R.string.tapp_promo_countdown) else "")
        if (user != null) {
            if (birthday) {
                // If birthday came from the isHisBirthday fallback, rights is empty, so this check
                // fails and the birthday-greeting branch runs instead.
                if (hasBirthdayRight()) {
                    title = ctx.getString(R.string.promo_unlocked)
                    description = htmlToAnnotatedString(
                        String.format(
                            ctx.getString(R.string.tapp_promo_desc_birthday),
                            user.first_name
                        )
                    )
                } else if (user.isHisBirthday) {
                    title = String.format(ctx.getString(R.string.birthday_today), user.first_name)
                    description = AnnotatedString(ctx.getString(R.string.birthday_today_desc))
                }
            } else if (!campaign) {
                description = htmlToAnnotatedString(
                    String.format(
                        ctx.getString(R.string.tapp_promo_desc),
                        user.first_name
                    )
                )
            } else {
                // In campaign mode the title becomes the product name, falling back to the empty
                // title when there is no promo.
                title = product?.getName(ctx) ?: title
            }
        }
        val okText = ctx.getString(
            if (birthday) R.string.promo_thanks else R.string.tapp_promo_ok
        )

        val composeView = ComposeView(ctx).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent {
                LorrerioTheme {
                    // remember keeps the countdown across recompositions; it shows the "23"
                    // defaults until the first successful tick.
                    val countdownState = remember {
                        mutableStateOf(PromoCountdown())
                    }
                    // Re-tick once a second while the user session lasts;
                    // a missing value keeps the previous countdown.
                    if (campaign) {
                        LaunchedEffect(Unit) {
                            // The loop stops once the session user becomes null. Disposing the
                            // composition with the view tree lifecycle also cancels it.
                            while (CurrentUser.getInstance() != null) {
                                countdownState.value =
                                    computeCountdown(product) ?: countdownState.value
                                delay(1000)
                            }
                        }
                    }
                    PromoPage(
                        title = title,
                        description = description,
                        buttonText = okText,
                        onClose = ::dismiss,
                        campaign = campaign,
                        birthday = birthday,
                        countdown = countdownState.value
                    )
                }
            }
        }

        val view = FrameLayout(ctx).apply {
            addView(composeView)
        }
        // The dialog closes itself after the timeout, but only while the activity is alive and the
        // fragment is visible. dismissAllowingStateLoss lets this run even after the activity's
        // state has been saved.
        handler.postDelayed({
            if (activity != null && !requireActivity().isDestroyed && isVisible) {
                if (!dismissed) {
                    dismissAllowingStateLoss()
                }
            }
        }, TappActivity.DIALOG_AUTOCONV_TIMEOUT)
        // Back presses and outside taps cannot close the dialog, so only the OK button or the
        // timeout dismisses it.
        isCancelable = false

        return super.onCreateView(view)
    }

    /**
     * Computes a fresh [PromoCountdown] from the current time vs the
     * campaign's expiry timestamp. Returns `null` when there is no user,
     * no product or expiry, or the timestamp can't be parsed.
     */
    fun computeCountdown(product: Product?): PromoCountdown? {
        val user = CurrentUser.getInstance() ?: return null
        val expireAt = product?.let { user.campaignExpireAt(it.id) } ?: return null
        return try {
            val date: Date? =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(expireAt)
                    ?: return null
            // Example: an expiry 1 day, 2 h, 3 min and 4 s ahead gives diffMs 93,784,000, which
            // yields totalSec 93784, totalMin 1563, totalHr 26 and days 1. The fields become "01",
            // "02", "3" and "4"; minutes and seconds are not zero-padded.
            val diffMs = (date!!.time - Date().time).coerceAtLeast(0)
            val totalSec = diffMs / 1000
            val totalMin = totalSec / 60
            val totalHr = totalMin / 60
            val days = totalHr / 24
            PromoCountdown(
                days = days.toString().padStart(2, '0'),
                hours = (totalHr % 24).toString().padStart(2, '0'),
                minutes = (totalMin % 60).toString(),
                seconds = (totalSec % 60).toString(),
            )
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissed = true
        // Clears every pending callback on this handler, including the auto-dismiss and any
        // delayed sound.
        handler.removeCallbacksAndMessages(null)
        (activity as? TappActivity)?.dialogDismissed()
    }

    override fun getTheme(): Int {
        return R.style.AnimatedDialog
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog!!
        val window = dialog.window!!
        // Sizing the window here makes it fill the screen once the dialog is showing.
        window.setLayout(MATCH_PARENT, MATCH_PARENT)
        if (CurrentUser.getInstance() != null) {
            // Sounds play only in birthday or generic mode; campaign mode stays silent.
            if (birthday) {
                playSound(R.raw.promo_birthday)
            } else if (!campaign) {
                playSound(R.raw.promo)
            }
        }
    }

    private fun playSound(sound: Int) {
        val ctx = context?.applicationContext ?: return
        // Playback starts 500 ms later through the application context. If MediaPlayer.create
        // returns null, nothing plays; otherwise the player releases itself when playback
        // completes.
        handler.postDelayed({
            MediaPlayer.create(ctx, sound)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }, 500)
    }

    /**
     * True only for an explicit "birthday" right, not for the isHisBirthday fallback.
     */
    private fun hasBirthdayRight(): Boolean =
        rights.any { "birthday" == it.key }
}
