/*
 * Schedules a one-shot alarm that can fire while the device is idle and broadcasts to a receiver
 * the caller chooses. start fires it after 2 s, and from then on it repeats every 30 min only if
 * the receiver calls scheduleNext itself.
 */
package com.lorrerio.restlibrary.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import kotlin.jvm.JvmStatic

/**
 * Centralizza lo scheduling (AlarmManager + setAndAllowWhileIdle) del ping.
 */
object PingAlarm {
    /** Delay prima del primo ping. */
    private const val FIRST_DELAY_MS: Long = 1_000L * 2 // 2 secondi

    /** Intervallo fisso tra un ping e il successivo. */
    const val INTERVAL_MS: Long = 1_000L * 60 * 30 // 30 minuti

    /**
     * Programma il primo ping dopo [FIRST_DELAY_MS], creando
     * il PendingIntent dal [receiver] fornito.
     */
    @JvmStatic
    fun start(context: Context, receiver: Class<out BroadcastReceiver>) {
        schedule(context, receiver, FIRST_DELAY_MS)
    }

    /**
     * Programma il prossimo ping a [INTERVAL_MS] da adesso.
     */
    @JvmStatic
    fun scheduleNext(context: Context, receiver: Class<out BroadcastReceiver>) {
        schedule(context, receiver, INTERVAL_MS)
    }

    /**
     * Both entry points use request code 0 and an intent for the same receiver, so the
     * PendingIntent matches and a new call replaces the pending alarm instead of adding another.
     */
    private fun schedule(
        context: Context,
        receiver: Class<out BroadcastReceiver>,
        delayMs: Long
    ) {
        val appCtx = context.applicationContext
        val alarmManager = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(appCtx, receiver)
        val pendingIntent = PendingIntent.getBroadcast(
            appCtx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Uses time since boot, so wall-clock changes don't shift it; at 10 000 ms a first ping
        // fires at 12 000 ms and a next one at 1 810 000 ms.
        val triggerAt = SystemClock.elapsedRealtime() + delayMs

        // setAndAllowWhileIdle fires even in Doze; before M the plain set is used, whose timing
        // may be batched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
        }
    }
}
