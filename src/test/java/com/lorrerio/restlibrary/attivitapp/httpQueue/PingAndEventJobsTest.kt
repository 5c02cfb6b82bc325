/*
 * Runs the ping alarm and the persistent event queue against a local TestServer. setUp points
 * RestClient at the server through the base URL property, initialises the client and
 * CurrentDevice, clears the current shop and makes the events route answer 200. tearDown stops the
 * server and clears the property. The posted helper keeps the recorded event POSTs whose body
 * carries the given "type" and maps each one to its first "value" string. Assertions can then
 * compare the values posted, in order, as a plain list.
 */
package com.lorrerio.restlibrary.attivitapp.httpQueue

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.preference.PreferenceManager
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.utils.AttivitappPowerManager
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.PingAlarm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 30-minute ping with its failures counted, and the event queue waiting for a token across a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PingAndEventJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new TestServer is made for each test, since JUnit builds a new instance per test method.
     * It listens on a free port until tearDown closes it.
     */
    private val server = TestServer()
    private val events = "POST /api/partner/v1/events"

    @Before
    fun setUp() {
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
        RestClient.init(app)
        CurrentDevice.init(app)
        StatusManager.updateCurrentShop(null)
        server.answer(events, 200 to """{"error":false}""")
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
    }

    /**
     * For example, a body containing "type":"queue" and "value":"ping_failed" yields
     * "ping_failed". The regex takes only the first "value" in the body.
     */
    private fun posted(type: String) = server.requestsTo(events).filter { it.body.contains("\"type\":\"$type\"") }
        .map { Regex("\"value\":\"([^\"]*)\"").find(it.body)!!.groupValues[1] }

    @Test
    fun thePingRepeatsEvery30MinutesAndTheThirdFailureInARowPostsAnEvent() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        PingAlarm.start(app, AttivitApplication.AlarmReceiver::class.java)
        // single() also asserts that exactly one alarm is pending. The first tick is due 2 s after
        // the current elapsed realtime.
        val first = alarms.scheduledAlarms.single()
        assertEquals(SystemClock.elapsedRealtime() + 2_000, first.triggerAtMs)
        assertEquals(AttivitApplication.AlarmReceiver::class.java.name, shadowOf(first.operation).savedIntent.component!!.className)
        // Each tick schedules the next one, which replaces the pending alarm.
        PingAlarm.scheduleNext(app, AttivitApplication.AlarmReceiver::class.java)
        // Still one alarm after scheduleNext, now due a full interval ahead, so the earlier one
        // was replaced rather than added to.
        assertEquals(SystemClock.elapsedRealtime() + PingAlarm.INTERVAL_MS, alarms.scheduledAlarms.single().triggerAtMs)

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
        AttivitappPowerManager.init(app)
        NetworkInfos.init(app)
        val ok = 200 to """{"error":false}"""
        val down = 500 to """{"error":true}"""
        // Answers in turn: request 1 gets 200, requests 2 to 4 get 500, and request 5 onward gets
        // 200, because TestServer repeats the last answer.
        server.answer("POST /api/partner/v1/devices", ok, down, down, down, ok)
        fun pings() = server.requestsTo("POST /api/partner/v1/devices")
        // A ping that goes through starts the count from zero.
        RestClient.getInstance().postPing(false)
        // The first postPing gets the 200 and so starts from a clean count.
        awaitMain { pings().size == 1 }
        RestClient.getInstance().postPing(false)
        // Only two postPing calls are made, yet the three 500s in a row must each be reached
        // before the "ping_failed" queue event appears. That is why at least four ping requests
        // are asserted.
        awaitMain { posted("queue") == listOf("ping_failed") }
        assertTrue(pings().size >= 4)
    }

    @Test
    fun anEventWaitsInTheQueueUntilATokenIsStoredAndOutlivesARestart() {
        // One queue a process, whose jobs read the token through its Application: an earlier
        // test's queue reads that test's token. This one starts on this test's Application.
        RestQueuePersistManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // With the token removed, the event is queued but not sent. After 1.5 s no "upgrade" event
        // has reached the server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("token").commit()
        RestClient.getInstance().postEvent(Event(app, "upgrade", "app"))
        Thread.sleep(1_500)
        assertEquals(emptyList<String>(), posted("upgrade"))

        // The app restarts: its new queue finds the event where the stopped one stored it.
        forgetRestQueue()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
        // Asking for the instance again builds the new queue, which picks up the stored event now
        // that a token exists.
        RestQueuePersistManager.getInstance(app)
        awaitMain { posted("upgrade") == listOf("app") }
        // The event was queued without a token but carries "t1" in its header, so the token is
        // read when the event is sent, not when it is queued.
        assertEquals("t1", server.requestsTo(events).single { it.body.contains("\"upgrade\"") }.token)
    }
}
