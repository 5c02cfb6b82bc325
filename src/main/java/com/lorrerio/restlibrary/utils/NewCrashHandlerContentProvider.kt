/*
 * Restarts the app after a crash. As a ContentProvider (it serves no data) it is created before
 * the Application, and installs an uncaught-exception handler that opens the launcher activity
 * again; initializeAfterFirebaseContentProvider, called from Application.onCreate once
 * Crashlytics has put its own handler in place, installs it again on top of that one, restarting
 * into the given activity. On a crash the handler schedules the restart one second later through
 * AlarmManager, lets the previous handler record the crash, and ends the process.
 */
package com.lorrerio.restlibrary.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

class NewCrashHandlerContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val context = context ?: return false
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { install(context, it) }
        return true
    }

    // The provider is only a start hook: it holds no data.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    class RestartHandler(
        private val context: Context,
        private val restartIntent: Intent,
        val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            Logger.error("Uncaught exception, restarting the app", throwable)
            // A crash reaches each handler of the chain; only the first schedules the restart.
            if (restartScheduledFor.getAndSet(throwable) !== throwable) {
                try {
                    scheduleRestart()
                } catch (e: Exception) {
                    Logger.error("Crash restart not scheduled", e)
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }

        fun scheduleRestart() {
            val intent = Intent(restartIntent).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            val pending = PendingIntent.getActivity(
                context, RESTART_REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pending)
        }
    }

    companion object {
        const val RESTART_DELAY_MS = 1000L
        private const val RESTART_REQUEST_CODE = 71
        private val restartScheduledFor = AtomicReference<Throwable?>()

        @JvmStatic
        fun initializeAfterFirebaseContentProvider(context: Context, activityClass: Class<out Activity>) {
            install(context, Intent(context.applicationContext, activityClass))
        }

        private fun install(context: Context, restartIntent: Intent) {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // Replacing our own handler keeps the one it wrapped, so handlers never stack up.
            val previous = if (current is RestartHandler) current.previous else current
            Thread.setDefaultUncaughtExceptionHandler(
                RestartHandler(context.applicationContext, restartIntent, previous)
            )
        }
    }
}
