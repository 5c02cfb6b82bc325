/*
 * Starts NetworkInfos against a test REST server and moves the shadow ConnectivityManager from no
 * network to a validated cellular one. StatusManager.isInternetAvailable follows each change at
 * once. The network and internet events only go out once looper time advances, and the name change
 * is posted as its own wifi_changed event.
 */
package com.lorrerio.restlibrary.utils

import android.app.Application
import org.robolectric.annotation.Config
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.StatusManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Network and internet changes reported as events after 10 s, and a change of network name. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkInfosTest {

    @Test
    fun connectivityChangesArePostedAsEvents() {
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
            server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
            // Gives the values of the posted events of one type, oldest first. The regex takes the
            // JSON string after "value" and allows escaped quotes; every event body must carry
            // one, or the call throws.
            fun posted(type: String) = server.requestsTo("POST /api/partner/v1/events")
                .filter { it.body.contains("\"type\":\"$type\"") }
                .map { Regex("\"value\":\"((?:[^\"\\\\]|\\\\.)*)\"").find(it.body)!!.groupValues[1] }
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // No active network at start: both are lost.
            shadowOf(cm).setDefaultNetworkActive(false)
            // Reads the current state at once: with no default network active, internet is
            // reported as unavailable.
            NetworkInfos.init(app)
            assertEquals(false, StatusManager.isInternetAvailable.value)
            // Advances ten seconds of main-looper time so the delayed events for the lost state
            // can go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

            // A validated cellular network comes up.
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Hands the new capabilities to every callback NetworkInfos registered.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps) }
            assertEquals(true, StatusManager.isInternetAvailable.value)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

            // The events are posted asynchronously, so these calls wait until the last posted
            // values say true.
            awaitMain { posted("internet").lastOrNull() == "true" && posted("network").lastOrNull() == "true" }
            awaitMain { posted("wifi_changed").size == 1 }
            assertTrue(posted("wifi_changed")[0].contains(NetworkInfos.WifiNames.CELLULAR))
            // The posted change names the cellular network, and the instance keeps that same name.
            assertEquals(NetworkInfos.WifiNames.CELLULAR, NetworkInfos.getInstance().wifiName)
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }
}
