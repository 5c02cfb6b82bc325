package com.lorrerio.restlibrary.utils

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/**
 * The half-hourly alarm from the shop's turn-off hour powers a tablet off (turn-off event,
 * then "reboot -p" through the root shell stand-in) only when the shop is closed and no one tapped
 * for 20 minutes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HaltTimerTest {

    private fun shop(day: String) = Gson().fromJson(
        """{"devices":[],"devices_turn_off_at":21,"open_at":{${(0..6).joinToString(",") { "\"$it\":[$day]" }}}}""",
        CurrentShop::class.java)

    @Test
    fun theAlarmPowersOffOnlyAClosedAndIdleTablet() {
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            CurrentDevice.init(app)
            server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
            fun turnOffs() = server.requestsTo("POST /api/partner/v1/events")
                .count { it.body.contains("\"type\":\"turn\"") && it.body.contains("\"value\":\"off\"") }
            val closed = shop("")
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1")
                .putString("open_at", Gson().toJson(closed.open_at)).commit()
            StatusManager.updateCurrentShop(closed)

            // A fresh timer: AttivitApplication creates one once a shop arrives.
            HaltTimer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            HaltTimer.getInstance(app)
            val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            val alarm = alarms.scheduledAlarms.single()
            // A repeating alarm is scheduled again each time it fires.
            fun fire() {
                alarms.fireAlarm(alarms.scheduledAlarms.single())
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.intervalMs)
            assertEquals(21, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }[Calendar.HOUR_OF_DAY])

            // Closed, but tapped just now (the timer's creation counts as a tap): nothing.
            fire()
            // Idle for 21 minutes, but the shop is open.
            HaltTimer::class.java.getDeclaredField("last_tap_inmillisecs").apply { isAccessible = true }
                .set(null, System.currentTimeMillis() - 21 * 60_000L)
            StatusManager.updateCurrentShop(shop("""{"start":"00:00","end":"23:59"}"""))
            fire()
            // Closed and idle: powered off.
            StatusManager.updateCurrentShop(closed)
            fire()
            awaitMain { turnOffs() == 1 }
            Thread.sleep(1000)
            assertEquals(1, turnOffs())
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }
}
