/*
 * Drives DeviceEvents' power and battery calls against TestServer and reads back what reached its
 * events endpoint. Each test moves Robolectric's main-looper clock forward with idle, so the 45 s
 * holds pass without real waiting. The posted helper pulls each post's value out of its JSON body.
 * setUp must run before any event is sent: it points RestClient at the server, stores a token and
 * answers every event post with success.
 */
package com.lorrerio.restlibrary.events

import android.app.Application
import org.robolectric.annotation.Config
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.battery.ChargeControlReporter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plug and unplug events held for 45 s before they are posted, and the battery-low alert with its re-arm. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer()

    @Before
    fun setUp() {
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
        RestClient.init(app)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
        server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
    }

    @After
    fun tearDown() {
        // Resets the shared charge state so that a later test does not see stopped_by_app and turn
        // an unplug into charge_suspended.
        ChargeControlReporter.state = null
        server.close()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
    }

    /**
     * Gives the values of the posts whose body carries the given type, in the order they were
     * sent. The regex takes the first value field, and !! fails the test on a post that has none.
     */
    private fun posted(type: String) = server.requestsTo("POST /api/partner/v1/events")
        .filter { it.body.contains("\"type\":\"$type\"") }
        .map { Regex("\"value\":\"([^\"]*)\"").find(it.body)!!.groupValues[1] }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun powerChangesArePostedOnlyOnceTheyHeldFor45Seconds() {
        DeviceEvents.powerConnected(app)
        idle(45)
        // Plugged back after 44 s: the unplug is dropped.
        DeviceEvents.powerDisconnected(app)
        idle(44)
        DeviceEvents.powerConnected(app)
        idle(60)
        DeviceEvents.powerDisconnected(app)
        idle(45)
        DeviceEvents.powerConnected(app)
        idle(45)
        // An unplug while the app holds the charge stopped is a suspended charge.
        ChargeControlReporter.state = "stopped_by_app"
        DeviceEvents.powerDisconnected(app)
        idle(45)
        awaitMain { posted("power").lastOrNull() == "charge_suspended" }
        // Trace: the first plug is posted as true and the 44 s unplug is dropped. The unplug at 61
        // holds and is posted as false, and the plug at 63 posts true. dropWhile strips any
        // leading trues, so the check starts at the first false.
        assertEquals(listOf("false", "true", "charge_suspended"), posted("power").dropWhile { it == "true" })
    }

    @Test
    fun batteryLowAlertsOncePerDropAndReArmsAt20() {
        // Gate trace: 25 is above the threshold and 15 fires. Then 10, 19 and 14 stay silent,
        // because the gate is spent and has not yet seen 20. Reaching 20 re-arms it without an
        // alert.
        assertFalse(DeviceEvents.batteryLevel(app, 25f))
        assertTrue(DeviceEvents.batteryLevel(app, 15f))
        assertFalse(DeviceEvents.batteryLevel(app, 10f))
        assertFalse(DeviceEvents.batteryLevel(app, 19f))
        assertFalse(DeviceEvents.batteryLevel(app, 14f))
        assertFalse(DeviceEvents.batteryLevel(app, 20f))
        // An alert that is not allowed leaves the gate armed.
        assertFalse(DeviceEvents.batteryLevel(app, 14f, false))
        assertTrue(DeviceEvents.batteryLevel(app, 14f))
        // Only the two calls that returned true post battery_low, and they are posted under the
        // power type.
        awaitMain { posted("power").count { it == "battery_low" } == 2 }
    }
}
