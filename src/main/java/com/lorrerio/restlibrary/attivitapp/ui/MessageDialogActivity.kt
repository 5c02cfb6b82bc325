/*
 * Shows a full-screen message whose text is rendered from HTML. It can add a spinning logo for
 * hard blocks and an update progress bar. When the launching intent asks for an internal update, a
 * background executor checks for an update, downloads it, and finishes the activity when the
 * download ends either way. Download progress arrives as a local broadcast that writes Compose
 * state, which redraws the bar. The receiver is registered while resumed and removed on pause, and
 * every pause also schedules the activity to close.
 */
package com.lorrerio.restlibrary.attivitapp.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.onboarding.ui.RotatingLogo
import com.lorrerio.restlibrary.ui.components.activityHorizontalMargin
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.updater.GenericCallback
import com.lorrerio.restlibrary.utils.updater.UpdateManager

class MessageDialogActivity : ComponentActivity() {

    /**
     * Posted from onPause, so the activity finishes 5000 ms after it stops being in the
     * foreground.
     */
    private val finishRunnable = Runnable { finish() }
    private val handler = Handler(Looper.getMainLooper())
    private var internalUpdate = false
    /**
     * Compose snapshot state, so a write from the receiver recomposes the screen; the screen reads
     * it as a percentage (0–100).
     */
    private var updateProgress by mutableIntStateOf(0)
    /**
     * Guards registration so onResume never registers twice and onPause never unregisters a
     * receiver that isn't registered, which Android rejects with an exception.
     */
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra resets the bar to 0.
            updateProgress = intent.getIntExtra("progress_app", 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val message = intent.getStringExtra("message") ?: ""
        val hardBlock = intent.getBooleanExtra("hard_block", false)
        // Kept in a field because onResume and onPause also read it to decide whether to listen
        // for progress.
        internalUpdate = intent.getBooleanExtra("internal_update", false)

        setContent {
            LorrerioTheme {
                // Progress is passed as null unless an internal update is running, which hides the
                // progress bar entirely.
                MessageDialogScreen(
                    message = message,
                    hardBlock = hardBlock,
                    progress = if (internalUpdate) updateProgress else null,
                )
            }
        }

        if (internalUpdate) {
            AppExecutors.getSingleThreadExecutor().execute {
                UpdateManager().apply {
                    // The second argument is true unless the floating-windows value is exactly
                    // true; a null value also gives true.
                    val updateModel = checkUpdatesFromJava(this@MessageDialogActivity, (StatusManager.isFloatingWindows().value != true))
                    // With no update model, nothing is downloaded and only the pause timer closes
                    // the activity.
                    updateModel?.let {
                        downloadUpdatesFromJava(this@MessageDialogActivity, it, object : GenericCallback {
                            // Success and error both close the dialog, so a failed download never
                            // leaves the user stuck on this screen.
                            override fun onSuccess() { finish() }
                            override fun onError(errorMessage: String?) { finish() }
                        })
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(finishRunnable)
        if (internalUpdate && !receiverRegistered) {
            // Not exported, so only broadcasts sent from within this app reach the receiver.
            ContextCompat.registerReceiver(
                this,
                receiver,
                IntentFilter("INTENT_APP_UPDATE_PROGRESS"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
    }

    override fun onPause() {
        super.onPause()
        // This runs on every pause, not only after an update.
        handler.postDelayed(finishRunnable, 5000)
        if (receiverRegistered) {
            unregisterReceiver(receiver)
            receiverRegistered = false
        }
    }
}

/**
 * Stateless: it draws only from its parameters, and animateLogo lets callers stop the logo's spin.
 */
@Composable
fun MessageDialogScreen(
    message: String,
    hardBlock: Boolean,
    progress: Int?,
    animateLogo: Boolean = true,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .padding(activityHorizontalMargin()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(R.drawable.ic_logo), contentDescription = null)
        Text(
            text = AnnotatedString.fromHtml(message),
            color = Color.White,
            fontSize = 32.sp,
            textAlign = TextAlign.Center,
            lineHeight = 38.sp,
        )
        if (hardBlock) {
            // Shown only for hard-block messages.
            RotatingLogo(
                animate = animateLogo,
                modifier = Modifier.padding(top = 32.dp, bottom = 16.dp),
                700,
                200L,
            )
        }
        // The bar's fraction is the percentage over 100, so a value of 45 fills 0.45 of the width.
        progress?.let { value ->
            LinearProgressIndicator(
                progress = { value / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                color = LorrerioColors.BluDark2,
                trackColor = Color.White,
            )
        }
    }
}
