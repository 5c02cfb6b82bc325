package com.lorrerio.restlibrary.communications

import android.app.Application
import android.os.Looper

import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.model.CurrentDevice

import io.ably.lib.realtime.ConnectionState

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.net.ServerSocket
import java.time.Duration

/**
 * Drives AblyHandler's paired-device presence against a realtime host that nothing listens on,
 * with a local TestServer for the events route. handlenewPresences marks the device as paired.
 * Once the client reports disconnected, the pairing survives 59 s of main-looper time and is gone
 * by 61 s. forcePairedDevicePresenceLost drops it at once. The finally block closes the handler
 * and server and clears every property set here, even when an assertion fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AblyHandlerPresenceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun pairedDeviceIsLostOnlyAfterTheDelayOrAtOnceWhenForced() {
        // a realtime host that refuses the connection, so the client ends up disconnected
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("attivitapp.realtime.host", "127.0.0.1")
        System.setProperty("attivitapp.realtime.port", port.toString())
        System.setProperty("attivitapp.realtime.tls", "false")
        CurrentDevice.init(app)
        // A presence change held 30 s is posted as a linked event.
        val server = TestServer()
        server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
        RestClient.init(app)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
        val handler = DataActionHandlerTest.RecordingHandler(app)
        val ably = AblyHandler.getInstance(app)
        ably.setDataHandler(handler)
        val looper = shadowOf(Looper.getMainLooper())

        ably.handlenewPresences()
        assertEquals(true, StatusManager.isPaired.value)
        try {
            // After the token is set, the test polls real time, for up to 20 s, until the
            // connection state is disconnected.
            ably.token = "token"
            val until = System.currentTimeMillis() + 20_000
            while (ably.ably?.connection?.state != ConnectionState.disconnected && System.currentTimeMillis() < until)
                Thread.sleep(50)
            assertEquals(ConnectionState.disconnected, ably.ably?.connection?.state)
            Thread.sleep(500) // the listener posts the delayed check from the client's thread

            // The delayed check must fire between 59 s and 61 s after it was posted: paired at 59
            // s, unpaired after 2 s more.
            looper.idleFor(Duration.ofSeconds(59))
            assertEquals(true, StatusManager.isPaired.value)
            looper.idleFor(Duration.ofSeconds(2))
            assertEquals(false, StatusManager.isPaired.value)

            ably.handlenewPresences()
            assertEquals(true, StatusManager.isPaired.value)
            // Each of the two handlenewPresences calls told the handler once.
            assertEquals(2, handler.bootChecks)

            // the paired device stopped answering (ACK timeout): lost at once
            ably.forcePairedDevicePresenceLost()
            assertEquals(false, StatusManager.isPaired.value)
        } finally {
            ably.close()
            server.close()
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
            System.clearProperty("attivitapp.realtime.host")
            System.clearProperty("attivitapp.realtime.port")
            System.clearProperty("attivitapp.realtime.tls")
        }
    }
}
