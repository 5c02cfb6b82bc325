/*
 * Shows a full-screen dialog where a birthday is entered as day, month and year on a key-based
 * keyboard hosted inside Compose. onCreateView builds a BirthdayForm from the current user's
 * stored date, prepares one Keyboard layout per BirthdayKeyboard page and renders BirthdayPage,
 * which shows the layout that form.keyboard selects. Key presses go to the form; when it returns a
 * date, the listener's success gets it and the dialog closes, while back dismisses and then calls
 * failure. Unless opened from the profile, a sound plays one second after each resume.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.view.Keyboard
import com.lorrerio.restlibrary.view.KeyboardView

class Birthday : BaseDialogFragment() {

    companion object {
        /**
         * fromProfile travels in the arguments Bundle so it survives fragment recreation; onCreate
         * reads it back and falls back to false.
         */
        @JvmStatic
        fun newInstance(fromProfile: Boolean): Birthday {
            return Birthday().apply {
                arguments = Bundle().apply { putBoolean(ARG_FROM_PROFILE, fromProfile) }
            }
        }
    }

    /**
     * The attached callback, if any
     */
    private var callback: GenericCallback<*>? = null

    /**
     * The keyboard view for the dialog
     */
    private lateinit var keyboardView: KeyboardView

    /**
     * The keyboard layout shown for each birthday keyboard page
     */
    private lateinit var pages: Map<BirthdayKeyboard, Keyboard>

    /**
     * Main-thread handler used only to delay the birthday sound; onDismiss clears everything
     * queued on it, so a sound not yet started is dropped when the dialog closes.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var fromProfile = false

    private var hostActivity: FragmentActivity? = null

    private lateinit var form: BirthdayForm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fromProfile = arguments?.getBoolean(ARG_FROM_PROFILE) ?: false
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AnimatedDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The transparent background leaves only the Compose content visible; onResume later
        // stretches the window to the full screen.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        hostActivity = activity
        form = createForm(monthNames())
        val context = inflater.context
        // Inflated with no parent so the AndroidView factory can adopt it; setUpKeyboard must run
        // after this line because it configures keyboardView.
        keyboardView = inflater.inflate(R.layout.view_birthday_keyboard, null, false) as KeyboardView
        setUpKeyboard()

        val composeView = ComposeView(context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    // BirthdayPage reads the form's fields on each recomposition. Its last lambda
                    // hosts keyboardView, first removing it from any earlier parent, and update
                    // picks the layout for form.keyboard, using DAY when that is null, and assigns
                    // it only when it differs from the one already shown.
                    BirthdayPage(
                        fromProfile = fromProfile,
                        day = form.day,
                        month = form.month,
                        year = form.year,
                        focused = form.focused,
                        keyboardVisible = form.keyboard != null,
                        subtitleVisible = form.subtitleVisible,
                        onFieldTouched = { field ->
                            requireActivity().onUserInteraction()
                            form.onFieldTouched(field)
                        },
                        onBack = this@Birthday::onBackPressed,
                        keyboard = { modifier ->
                            AndroidView(
                                factory = { _ ->
                                    keyboardView.also { (it.parent as? ViewGroup)?.removeView(it) }
                                },
                                modifier = modifier,
                                update = { view ->
                                    val keyboard =
                                        pages.getValue(form.keyboard ?: BirthdayKeyboard.DAY)
                                    if (view.keyboard != keyboard) view.keyboard = keyboard
                                }
                            )
                        }
                    )
                }
            }
        }
        val container = FrameLayout(context).apply {
            addView(composeView)
        }

        // The base helper adds the touch listener to the FrameLayout, so a touch-down anywhere on
        // the dialog counts as user interaction.
        return super.onCreateView(container)
    }

    override fun onResume() {
        super.onResume()
        val window = dialog!!.window!!
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The sound is scheduled on every resume unless the dialog was opened from the profile.
        if (!fromProfile) playBirthdaySound()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        handler.removeCallbacksAndMessages(null)
        (hostActivity as? TappActivity)?.dialogDismissed()
    }

    fun setBirthdayListener(callback: GenericCallback<*>?) {
        this.callback = callback
    }

    private fun monthNames(): List<String> {
        return listOf(
            getString(R.string.keyboard_january),
            getString(R.string.keyboard_february),
            getString(R.string.keyboard_march),
            getString(R.string.keyboard_april),
            getString(R.string.keyboard_may),
            getString(R.string.keyboard_june),
            getString(R.string.keyboard_july),
            getString(R.string.keyboard_august),
            getString(R.string.keyboard_september),
            getString(R.string.keyboard_october),
            getString(R.string.keyboard_november),
            getString(R.string.keyboard_december)
        )
    }

    private fun createForm(months: List<String>): BirthdayForm {
        // The stored birthday is split on dashes and its first three parts are taken as day, month
        // and year. A missing user, a null birthday or fewer than three parts gives an empty form,
        // and any parts after the third are ignored.
        val (day, month, year) = CurrentUser.getInstance()?.birthday?.split("-")?.takeIf { it.size >= 3 } ?: return BirthdayForm(months, fromProfile)
        return BirthdayForm(months, fromProfile, day, month, year)
    }

    private fun setUpKeyboard() {
        val context = requireContext()
        // A device whose name contains "Hipo" gets the _hipo variant of each of the four layouts;
        // any other device gets the default XML.
        val isHipo = CurrentDevice.getDeviceName().contains("Hipo")
        pages = mapOf(
            BirthdayKeyboard.DAY to Keyboard(context, if (isHipo) R.xml.birthday_day_hipo else R.xml.birthday_day),
            BirthdayKeyboard.MONTH to Keyboard(context, if (isHipo) R.xml.birthday_month_hipo else R.xml.birthday_month),
            BirthdayKeyboard.YEAR to Keyboard(context, if (isHipo) R.xml.birthday_year_hipo else R.xml.birthday_year),
            BirthdayKeyboard.YEAR2 to Keyboard(context, if (isHipo) R.xml.birthday_year2_hipo else R.xml.birthday_year2)
        )
        keyboardView.apply {
            setPreviewEnabled(false)
            setOnMKeyboardActionListener(object : KeyboardView.OnKeyboardActionListener {
                override fun swipeRight() {}
                override fun swipeLeft() {}
                override fun swipeUp() {}
                override fun swipeDown() {}
                override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                    onKeyPressed(primaryCode)
                }
            })
        }
    }

    private fun onKeyPressed(code: Int) {
        requireActivity().onUserInteraction()
        // While no field is focused, a key still counts as user interaction but plays no click and
        // changes nothing.
        if (form.focused == null) return
        Utils.playClick(code, requireContext())
        Logger.info("primaryCode = $code")
        // A non-null result from form.onKey goes to the listener's success and closes the dialog;
        // a null result keeps the dialog open for more keys.
        form.onKey(code)?.also { date ->
            (callback as GenericCallback<Any?>?)?.success(date)
            dismiss()
        }
    }

    /**
     * Dismisses first, then reports failure to the listener, if one is set, with a null error and
     * an empty message.
     */
    fun onBackPressed() {
        requireActivity().onUserInteraction()
        Logger.info("button_back onclick!")
        dismiss()
        (callback as GenericCallback<Any?>?)?.failure(null, "")
    }

    private fun playBirthdaySound() {
        // The application context is captured when the sound is scheduled; if the fragment has no
        // context at that point, nothing is scheduled.
        context?.applicationContext?.also { context ->
            handler.postDelayed({
                // If MediaPlayer.create returns null, nothing plays; otherwise the player releases
                // itself when playback completes.
                MediaPlayer.create(context, R.raw.birthday_1)?.apply {
                    setOnCompletionListener { it.release() }
                }?.start()
            }, BIRTHDAY_SOUND_DELAY)
        }
    }
}

/*
 * File-private constants: a sound delay and the fromProfile argument key.
 */
private const val BIRTHDAY_SOUND_DELAY = 1000L

private const val ARG_FROM_PROFILE = "fromProfile"
