/*
 * Shows the giftcard-activated confirmation dialog: it renders a Compose page with the current
 * giftcard balance, plays a sound and closes itself after a timeout. onCreateView reads the
 * balance from StatusManager's shop data and styles the window. It also schedules the auto-close,
 * which checks the dismissed flag that onDismiss sets. The shop data and its user_giftcard must be
 * non-null before the view is created.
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
import android.view.Window
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme

class GiftcardCreated : BaseDialogFragment() {

    /**
     * Set in onDismiss so the delayed auto-close skips a dialog that is already closed.
     */
    private var dismissed : Boolean = false
    /**
     * Bound to the main looper, so the delayed dismiss runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)


        val windowInsetsController = WindowCompat.getInsetsController(dialog!!.window!!, dialog!!.window!!.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Read once here, so later balance changes do not reach the page.
        val balance = (StatusManager.currentShopData.value!!.user_giftcard!!.current_balance).toInt()
        val view = ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    GiftcardCreatedPage(balance) { dismiss() }
                }
            }
        }

        val dialogView = FrameLayout(requireContext())

        dialogView.addView(view)

        // Auto-close the dialog after the timeout unless it was already dismissed
        handler.postDelayed({
            // Runs only while the fragment is attached, its activity alive and the dialog visible
            // and not yet dismissed.
            if (this.activity != null && !this.requireActivity().isDestroyed && this.isVisible && !this.dismissed)
                this.dismissAllowingStateLoss()
        }, TappActivity.DIALOG_AUTOCONV_TIMEOUT)

        // Back press and outside taps cannot close the dialog; only the page callback or the
        // timeout can.
        isCancelable = false

        return super.onCreateView(dialogView)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissed = true
        (this.activity as TappActivity?)?.dialogDismissed()
    }

    override fun onResume() {
        super.onResume()
        val dMetrics = resources.displayMetrics
        // For example, a 1920x1200 screen gives a 1344x1140 window.
        val w = (dMetrics.widthPixels * 0.7).toInt()
        val h = (dMetrics.heightPixels * 0.95).toInt()
        dialog!!.window!!.setLayout(w, h)
        // Runs on every resume, so returning to the dialog replays the sound.
        val mp  : MediaPlayer = MediaPlayer.create(context, R.raw.giftcard_activated)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    override fun getTheme(): Int {
        return R.style.AnimatedDialog
    }

    companion object {
        @JvmStatic
        fun newInstance(): GiftcardCreated {
            return GiftcardCreated()
        }
    }
}
