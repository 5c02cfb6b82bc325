/*
 * Shows a full-screen, non-cancelable subscription confirmation dialog, rendered with Compose,
 * that waits a fixed countdown for the purchase outcome. onCreateView hides the system bars,
 * builds the Compose tree from one observable state object, starts the countdown with a launch
 * sound and registers two non-exported broadcast receivers on the host activity. Timer ticks
 * update that state. A success broadcast marks it purchased and closes the dialog after two
 * seconds. A timeout or an error broadcast shows an eight-second snackbar and closes the dialog
 * when the snackbar goes. onDismiss undoes the setup by cancelling the timer, unregistering both
 * receivers and telling the activity.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme

class SubscriptionConfirm : BaseDialogFragment() {

    /* ---------- State --------------------------------------------------- */

    /** Single source of truth — everything the Compose tree needs. */
    private var state: SubscriptionConfirmState by mutableStateOf(
        SubscriptionConfirmState(max = COUNTDOWN_SECONDS)
    )

    /**
     * Main-looper handler used only to post the delayed dismiss after a successful purchase, so
     * that dismissal runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Countdown created in startTimer; it is cancelled on success so the timeout cannot fire
     * afterwards, and again in onDismiss.
     */
    private var cdt: CountDownTimer? = null

    /**
     * The receiver instances are kept so that onDismiss can unregister exactly the objects that
     * were registered.
     */
    private var postReceiver: SubscriptionPostReceiver? = null
    private var errorReceiver: SubscriptionErrorReceiver? = null

    private var rootView: View? = null           // needed for snackbar anchor
    /**
     * Host activity, cast in onCreateView; it is the context for registering and unregistering the
     * receivers, the snackbar host, and the target of the dismissal callback.
     */
    private var mAct: TappActivity? = null

    companion object {
        /**
         * Countdown length in seconds; with one tick per second it is also the progress maximum
         * placed in the initial state.
         */
        private const val COUNTDOWN_SECONDS = 40

        @JvmStatic
        fun newInstance() = SubscriptionConfirm()
    }

    /* ---------- Fragment lifecycle ------------------------------------- */

    override fun getTheme() = R.style.AnimatedDialog

    /**
     * Each creation of the view starts a new timer and registers new receivers, which onDismiss
     * pairs with its cleanup.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // ---------- Dialog window tweaks ----------
        dialog!!.window!!.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window features must be requested before the dialog's content is installed, so this
            // runs at the very start of onCreateView.
            requestFeature(Window.FEATURE_NO_TITLE)
            val controller = WindowCompat.getInsetsController(this, decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }

        // ---------- Compose content ----------
        val composeView = ComposeView(requireContext()).apply {
            // Dispose the composition when the view tree lifecycle is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            // Reading the delegated state inside setContent makes the page recompose whenever
            // state is reassigned.
            setContent {
                LorrerioTheme {
                    SubscriptionConfirmPage(
                        state,
                        {
                            // Close action: dismisses the dialog, then sends
                            // CloseTransaction(true), serialized to JSON with Gson, through
                            // TabletDataHandler.
                            dismiss()
                            TabletDataHandler
                                .getInstance(requireContext())
                                .sendData(
                                    Gson().toJson(
                                        CloseTransaction(true)
                                    )
                                )
                        }
                    )
                }
            }
        }

        // Wrap Compose in a FrameLayout
        val wrapper = FrameLayout(requireContext()).apply {
            addView(composeView)
        }
        rootView = wrapper
        val v: View = wrapper

        // ---------- Activity callbacks ----------
        mAct = activity as TappActivity?
        isCancelable = false
        startTimer()

        // ---------- Broadcast receivers ----------
        postReceiver = SubscriptionPostReceiver().also { rcv ->
            ContextCompat.registerReceiver(
                mAct!!,
                rcv,
                IntentFilter("ACTION_SUBSCRIPTION_POST_RECEIVER"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // Both receivers use RECEIVER_NOT_EXPORTED, so only broadcasts sent from within the app
        // reach them.
        errorReceiver = SubscriptionErrorReceiver().also { rcv ->
            ContextCompat.registerReceiver(
                mAct!!,
                rcv,
                IntentFilter("ACTION_ERROR"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        return super.onCreateView(v)
    }

    override fun onResume() {
        super.onResume()
        // Fixed dialog width
        dialog!!.window!!.apply {
            // The width is in pixels and is reapplied on every resume.
            attributes = attributes.apply { width = 950 }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The timer stops first so that no tick or timeout runs after dismissal; then both
        // receivers registered in onCreateView are released and the activity is notified.
        cdt?.cancel()
        mAct?.unregisterReceiver(postReceiver)
        mAct?.unregisterReceiver(errorReceiver)
        mAct?.dialogDismissed()
    }

    /* ---------- Timer -------------------------------------------------- */

    private fun startTimer() {
        // Plays the launch sound once each time the countdown starts.
        val launching = MediaPlayer.create(context, R.raw.giftcard_launch)
        launching.setOnCompletionListener { it.release() }
        launching.start()

        // Ticks every 1000 ms over 40000 ms in total, and each tick updates both the progress and
        // the displayed time.
        cdt = object : CountDownTimer((COUNTDOWN_SECONDS * 1000L), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                val secondsOfMinute = (seconds % 60).toInt()
                val minutes = (seconds / 60).toInt()
                // Example: 39000 ms left gives seconds 39, minutes 0 and text "0:39"; 5000 ms
                // gives "0:05", with the zero added by the secondsOfMinute < 10 branch.
                val timeText = if (secondsOfMinute < 10) "$minutes:0$secondsOfMinute" else "$minutes:$secondsOfMinute"
                // Progress counts ticks instead of being derived from the remaining time, so it
                // rises by one per tick toward max.
                state = state.copy(
                    progress = state.progress + 1,
                    timeText = timeText
                )
            }

            override fun onFinish() {
                val activity = mAct
                val view = rootView
                // Timeout path: the snackbar appears only while the activity is alive, the
                // fragment is visible and the anchor view exists; otherwise nothing happens here
                // and the dialog stays open.
                if (activity != null &&
                    !activity.isDestroyed &&
                    isVisible &&
                    view != null
                ) {
                    TappUtils.showSnackBarError(
                        activity,
                        view,
                        R.string.error_timeout,
                        8000,
                        object : Snackbar.Callback() {
                            override fun onDismissed(
                                transientBottomBar: Snackbar?,
                                event: Int
                            ) {
                                super.onDismissed(transientBottomBar, event)
                                // The snackbar can outlive the fragment, so dismissal is skipped
                                // once the fragment is no longer added.
                                if (isAdded) {
                                    dismissAllowingStateLoss()
                                }
                            }
                        }
                    )
                }
            }
        }.start()
    }

    /* ---------- Broadcast receivers ----------------------------------- */

    private inner class SubscriptionPostReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The work is moved to the UI thread because it changes Compose state and posts a
            // dismissal; if no activity is held, the broadcast is ignored.
            mAct?.let { activity ->
                activity.runOnUiThread {
                    // Cancelling first keeps the timeout snackbar from appearing after a
                    // successful purchase.
                    cdt?.cancel()
                    state = state.copy(purchased = true)
                    MediaPlayer.create(context, R.raw.like_fb)
                        .apply { setOnCompletionListener { it.release() } }.start()
                    // Leaves the purchased state on screen for two seconds before closing.
                    handler.postDelayed({ dismissAllowingStateLoss() }, 2000)
                }
            }
        }
    }

    inner class SubscriptionErrorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val activity = mAct
            val view = rootView
            // Uses the same guard as the timeout path, but shows the deny message, and the dialog
            // closes once that snackbar is dismissed.
            if (activity != null &&
                !activity.isDestroyed &&
                isVisible &&
                view != null
            ) {
                TappUtils.showSnackBarError(
                    activity,
                    view,
                    R.string.error_deny_subscription,
                    8000,
                    object : Snackbar.Callback() {
                        override fun onDismissed(
                            transientBottomBar: Snackbar?,
                            event: Int
                        ) {
                            super.onDismissed(transientBottomBar, event)
                            // As on the timeout path: the snackbar can outlive the fragment.
                            if (isAdded) dismissAllowingStateLoss()
                        }
                    }
                )
            }
        }
    }
}
