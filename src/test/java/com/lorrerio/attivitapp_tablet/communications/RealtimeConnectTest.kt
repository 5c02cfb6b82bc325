/*
 * The realtime connection against the realtime stand-in (stubs.hosts.RealtimeServer): the service the Application
 * starts once the shop is ready hands the token to AblyHandler, which connects, attaches the
 * shop's channel and enters presence as this device; the paired phone's presence then marks the
 * device paired, and its leaving unpairs it after the delay.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.DataActionHandlerTest
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.ClientOptions
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.hosts.Jwt
import stubs.hosts.RealtimeServer

@RunWith(RobolectricTestRunner::class)
class RealtimeConnectTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 15 s, idling the main looper between checks so posted callbacks run; the
     * final assertTrue fails if the condition is still false.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    @Test
    fun theReadyShopConnectsEntersPresenceAndThePairedPhoneMakesItPaired() {
        // Binding port 0 picks a free port, which is released again before the realtime server
        // binds it.
        val server = RealtimeServer(ServerSocket(0).use { it.localPort })
        server.start()
        // Plain connection to the local realtime server; these properties are set before
        // AblyHandler is created at getInstance below.
        System.setProperty("attivitapp.realtime.host", "127.0.0.1")
        System.setProperty("attivitapp.realtime.port", server.port.toString())
        System.setProperty("attivitapp.realtime.tls", "false")
        // Set before CurrentDevice.init so that the device id is tablet-demo-1, matching the
        // token's client and the presence the phone looks for.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_id", "tablet-demo-1").commit()
        CurrentDevice.init(app)
        val rest = com.lorrerio.restlibrary.attivitapp.TestServer() // where the linked event goes once unpaired
        System.setProperty(com.lorrerio.restlibrary.attivitapp.RestClient.BASE_URL_PROPERTY, rest.url + "/")
        com.lorrerio.restlibrary.attivitapp.RestClient.init(app)
        // Clears the AblyHandler singleton so that getInstance builds a new one with this
        // Application and these properties.
        AblyHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val seedShop = JsonParser.parseString(Files.readString(Path.of("stubs/hosts/data/seed.json")))
            .asJsonObject.getAsJsonArray("shops")[0]
        StatusManager.updateCurrentShop(Gson().fromJson(seedShop, CurrentShop::class.java).apply { token = "token" })
        // Starting unpaired makes the wait for isPaired true below a real change.
        StatusManager.updateIsPaired(false)
        val ably = AblyHandler.getInstance(app)
        ably.setDataHandler(DataActionHandlerTest.RecordingHandler(app))
        var phone: AblyRealtime? = null
        try {
            // Started the way the app does it, with the token as the ablyToken extra; create()
            // then startCommand with flags 0 and start id 1.
            Robolectric.buildService(TabletAblyService::class.java,
                Intent().putExtra("ablyToken", Jwt.realtimeToken("tablet-demo-1", 3600))).create().startCommand(0, 1)
            await { StatusManager.isAblyConnected.value == true }

            // A second client with JSON encoding, acting as the paired phone on the same local
            // server.
            phone = AblyRealtime(ClientOptions().apply {
                realtimeHost = "127.0.0.1"; restHost = "127.0.0.1"; port = server.port; tls = false
                useBinaryProtocol = false; clientId = "phone-demo-1"; token = Jwt.realtimeToken("phone-demo-1", 3600)
            })
            val channel = phone.channels.get("shop-1")
            channel.presence.enter(null, null)
            await { StatusManager.isPaired.value == true }
            // Confirms that the tablet's own presence is visible from the phone's side of the
            // channel.
            await { channel.presence.get(false).any { it.clientId == "tablet-demo-1" } }

            phone.close()
            await { !ably.isDevicePresence("phone-demo-1") }
            Thread.sleep(500) // the leave listener posts the delayed check from the client's thread
            // Advances the main looper's clock past the unpair delay, so the delayed check runs
            // and clears isPaired.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            assertEquals(false, StatusManager.isPaired.value)
        } finally {
            // The phone is closed again in case an assertion failed before its first close; the
            // realtime properties are cleared so later tests don't use them.
            phone?.close()
            ably.close()
            server.stop(1000)
            rest.close()
            listOf("host", "port", "tls").forEach { System.clearProperty("attivitapp.realtime.$it") }
        }
    }
}
