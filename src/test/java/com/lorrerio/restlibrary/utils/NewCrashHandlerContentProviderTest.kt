/*
 * Checks the crash handler that NewCrashHandlerContentProvider installs. On an uncaught exception
 * it schedules an alarm that restarts into the given activity and passes the crash on to the
 * handler installed before it. Installing it a second time, either directly or after another
 * handler wrapped it, must still give one forwarded crash and one restart, aimed at the activity
 * of the latest call.
 */
package com.lorrerio.restlibrary.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.ListActivity
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewCrashHandlerContentProviderTest {

    /**
     * Read when the test instance is built, before the test replaces the default handler.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    @Test
    fun aCrashSchedulesTheRestartIntoTheActivityAndHandsTheCrashOnOnce() {
        val app = RuntimeEnvironment.getApplication()
        val recorded = mutableListOf<Throwable>()
        // Stands in for the earlier handler and records every crash that reaches it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> recorded.add(e) }

        // Installed twice (provider start, then after Crashlytics): the handlers must not stack.
        NewCrashHandlerContentProvider.initializeAfterFirebaseContentProvider(app, Activity::class.java)
        NewCrashHandlerContentProvider.initializeAfterFirebaseContentProvider(app, Activity::class.java)
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

        // Exactly one record means the second install did not wrap the first.
        assertEquals(listOf<Throwable>(boom), recorded)
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        assertNotNull(alarm)
        // The alarm's PendingIntent targets the activity passed at install.
        assertEquals(Activity::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)
    }

    @Test
    fun aCrashReporterWrappingTheFirstHandlerStillGivesOneRestart() {
        val app = RuntimeEnvironment.getApplication()
        // A no-op earlier handler, so the forwarded crash goes nowhere.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        NewCrashHandlerContentProvider.initializeAfterFirebaseContentProvider(app, ListActivity::class.java)
        // the crash reporter, started between the provider and the Application, wraps that handler
        val wrapped = Thread.getDefaultUncaughtExceptionHandler()!!
        Thread.setDefaultUncaughtExceptionHandler { t, e -> wrapped.uncaughtException(t, e) }
        NewCrashHandlerContentProvider.initializeAfterFirebaseContentProvider(app, Activity::class.java)
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // There is a single alarm, for the class of the second call, even though the wrapping
        // handler still reaches the first install.
        assertEquals(Activity::class.java.name, shadowOf(alarms.single().operation).savedIntent.component!!.className)
    }
}
