/*
 * Runs the shutdown work on a background thread that is held open with goAsync, because the work
 * can block. In order, it waits for the charge-resume hook, posts the once-per-boot turn-off
 * event, and closes the Ably connection. The pending result is finished on every path.
 */
package com.lorrerio.restlibrary.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lorrerio.restlibrary.battery.ChargeControlReporter
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.utils.Logger

/**
 * Fired on shutdown. Resumes charging through the shutdown hook, then posts the TURN_OFF event
 * (at most once per boot, via [TurnEventGate]) and closes the Ably connection.
 */
class ShutdownReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Logger.info("onReceive ShutdownReceiver")
        // The pending result lets the work outlive onReceive. It must be finished exactly once,
        // which the finally block guarantees.
        val pending = goAsync()
        Thread({
            try {
                // Resume charging first and block briefly (up to 3 seconds) through the
                // shutdown hook, if one is set.
                val restored = ChargeControlReporter.prepareForShutdownHook?.invoke(3000L) ?: true
                if (!restored) Logger.error("ShutdownReceiver: charging resume failed or timed out")
                TurnEventGate.postTurnOffOncePerBoot(context, "ShutdownReceiver")
                AblyHandler.getInstance(context).close()
            } catch (e: InterruptedException) {
                // This restores the interrupt flag. On this path, the turn-off post and the Ably
                // close are both skipped.
                Thread.currentThread().interrupt()
                Logger.error("ShutdownReceiver: charging resume interrupted", e)
            } finally {
                pending.finish()
            }
        }, "ShutdownChargeResume").start()
    }
}
