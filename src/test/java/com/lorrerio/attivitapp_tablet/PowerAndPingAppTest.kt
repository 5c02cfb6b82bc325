/*
 * Power, battery, ping and updater as AttivitApplication.onCreate joins them: its battery listener turns a
 * plug or unplug into a power event held 45 s and a PowerError on the shop's realtime channel (the
 * stand-in, heard by a paired phone), and a low battery into an event and a ping; its ping alarm's
 * tick pings and schedules the next one; its start wakes the updater up, whose answer reaches
 * the receiver it registers.
 */
package com.lorrerio.attivitapp_tablet

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.lorrerio.attivitapp_tablet.battery.BatteryProtectionController
import com.lorrerio.attivitapp_tablet.communications.TabletAblyService
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.lorrerio.restlibrary.LorrerioParams
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.events.DeviceEvents
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.PingAlarm
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.ShopSession
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.ClientOptions
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.hosts.Jwt
import stubs.hosts.RealtimeServer

@RunWith(AppRunner::class)
@Config(application = AttivitApplication::class)
class PowerAndPingAppTest {
    /**
     * The AttivitApplication instance Robolectric builds for each test, whose onCreate has already
     * run.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    /**
     * Keys of the form "METHOD path", used both to set answers and to read the requests received.
     */
    private val events = "POST /api/partner/v1/events"
    private val pings = "POST /api/partner/v1/devices"

    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null) // the app's restart handler would end the test VM
        // Set before RestClient.init so requests go to the local TestServer.
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
        RestClient.init(app)
        // Clears any shop kept from an earlier test.
        StatusManager.updateCurrentShop(null)
        // commit writes synchronously, so the token is stored before any request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
        // Default answers; the ping-alarm test overrides pings with a 500.
        server.answer(events, 200 to """{"error":false}""")
        server.answer(pings, 200 to """{"error":false}""")
    }

    @After
    fun tearDown() {
        forgetRestQueue()
        server.close()
        System.clearProperty(RestClient.BASE_URL_PROPERTY)
        StatusManager.updateCurrentShop(null)
        // The next test's Application starts its own battery listener, reporters and service handlers.
        listOf(BatteryInfos::class.java to "instance", DeviceEvents::class.java to "reporters",
            AblyHandler::class.java to "instance", TabletDataHandler::class.java to "instance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        // The next Application's controller can start again only once this flag is false.
        BatteryProtectionController::class.java.getDeclaredField("started").apply { isAccessible = true }.set(null, false)
        // Restores the handler saved in keepHandler, undoing the null set in setUp.
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    /**
     * Example: a body with "type":"power" and "value":"false" yields "false". The !! throws for a
     * matching body without a string value.
     */
    private fun posted(type: String) = server.requestsTo(events).filter { it.body.contains("\"type\":\"$type\"") }
        .map { Regex("\"value\":\"([^\"]*)\"").find(it.body)!!.groupValues[1] }

    /**
     * Moves the main looper's clock forward, running the delayed tasks due in that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun unplugIsPostedAfter45sAndSentToThePairedPhoneAndALowBatteryPostsAnEventAndAPing() {
        // Port 0 picks a free port; the socket is closed before RealtimeServer binds it.
        val realtime = RealtimeServer(ServerSocket(0).use { it.localPort }).apply { start() }
        // Set before the service starts and cleared in finally.
        mapOf("host" to "127.0.0.1", "port" to realtime.port.toString(), "tls" to "false")
            .forEach { (k, v) -> System.setProperty("attivitapp.realtime.$k", v) }
        val me = CurrentDevice.getInstance().device_id
        StatusManager.updateCurrentShop(Gson().fromJson("""{"id":"shop-1","name":"Bottega","products":[],"images":{"cover":[]},"devices_turn_off_at":22,
            "devices":[{"device_id":"$me","paired_device":"phone-1","is_standalone":false}]}""", CurrentShop::class.java)
            .apply { token = "t1" })
        val phone = AblyRealtime(ClientOptions().apply {
            realtimeHost = "127.0.0.1"; restHost = "127.0.0.1"; port = realtime.port; tls = false
            useBinaryProtocol = false; clientId = "phone-1"; token = Jwt.realtimeToken("phone-1", 600)
        })
        try {
            // The subscribe callback may run off the main thread while awaitMain reads on it,
            // hence a thread-safe list.
            val heard = CopyOnWriteArrayList<String>()
            val channel = phone.channels.get("shop-1").apply { subscribe { heard.add(it.data as String) } }
            Robolectric.buildService(TabletAblyService::class.java,
                Intent().putExtra("ablyToken", Jwt.realtimeToken(me, 600))).create().startCommand(0, 1)
            // The device's presence on shop-1 shows the service is connected before any power
            // broadcast.
            ShopSession.awaitMain { channel.presence.get(false).any { it.clientId == me } }

            app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
            awaitMain { heard.contains("""{"power_error":true}""") }
            // 44 s after the unplug nothing is posted; one more second reaches 45 s and the event
            // appears.
            idle(44)
            assertEquals(emptyList<String>(), posted("power"))
            idle(1)
            awaitMain { posted("power") == listOf("false") }
            app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
            awaitMain { heard.contains("""{"power_error":false}""") }

            // Level 14 of scale 100, that is 14 %.
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 14).putExtra(BatteryManager.EXTRA_SCALE, 100))
            awaitMain { posted("power").contains("battery_low") && server.requestsTo(pings).any { it.body.contains("\"battery_low\"") } }
        } finally {
            phone.close()
            // Closes the connection the app's handler opened through the service.
            AblyHandler.getInstance(app).close()
            realtime.stop(1000)
            listOf("host", "port", "tls").forEach { System.clearProperty("attivitapp.realtime.$it") }
        }
    }

    @Test
    fun thePingAlarmTickPingsAndSchedulesTheNextAndThreeFailedPingsPostAnEvent() {
        server.answer(pings, 500 to """{"error":true}""")
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single throws unless exactly one scheduled alarm targets AlarmReceiver.
        fun pingAlarm() = alarms.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == AttivitApplication.AlarmReceiver::class.java.name
        }
        alarms.fireAlarm(pingAlarm())
        shadowOf(Looper.getMainLooper()).idle()
        // idle runs due tasks without moving the clock, so elapsedRealtime is still the time of
        // the tick.
        assertEquals(SystemClock.elapsedRealtime() + PingAlarm.INTERVAL_MS, pingAlarm().triggerAtMs)
        awaitMain { posted("queue") == listOf("ping_failed") }
    }

    @Test
    fun theStartWakesTheUpdaterUpAndItsAnswerAsksForANewerUpdater() {
        // single also checks the start sent exactly one wake-up broadcast.
        val wakeUp = shadowOf(app).broadcastIntents.single { it.action == LorrerioParams.INTENT_UPDATER_WAKE_UP }
        assertEquals("com.lorrerio.unipiazzapartnerupdater", wakeUp.`package`)
        assertEquals(CurrentDevice.getInstance().device_id, wakeUp.getStringExtra("device_id"))
        server.answer("GET /api/partner/v1/updates/updater", 200 to """{"new_version_avaiable":false}""")
        app.sendBroadcast(Intent(LorrerioParams.INTENT_UPDATER_INFOS).putExtra("updater_version", "1.4"))
        // query!! throws if the request has no query string.
        awaitMain { server.requestsTo("GET /api/partner/v1/updates/updater").any { it.query!!.contains("current_version=1.4") } }
    }

    companion object {
        private var handler: Thread.UncaughtExceptionHandler? = null

        /**
         * Saved once before any test, so each tearDown can restore it.
         */
        @JvmStatic @BeforeClass
        fun keepHandler() { handler = Thread.getDefaultUncaughtExceptionHandler() }
    }
}
