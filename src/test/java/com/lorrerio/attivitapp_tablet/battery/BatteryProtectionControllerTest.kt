/*
 * Runs BatteryProtectionController under a plain Application against a local TestServer, so only
 * what the test starts is running. It points RestClient at the server, stores a token, sets the
 * model to IT801, resets the static started flag and calls init. It then publishes a shop whose
 * entry for this device asks for hold_80. The outcome is read from ChargeControlReporter's static
 * fields and from the turn-off events the server receives.
 */
package com.lorrerio.attivitapp_tablet.battery

import android.app.Application
import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.battery.ChargeControlReporter
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/**
 * The controller on an allowlisted tablet whose charger nodes are missing (this machine has none):
 * hold_80 is reported as not applied with its reason, and a shutdown posts one turn-off event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BatteryProtectionControllerTest {

    @Test
    fun hold80WithoutChargerNodesIsReportedAndShutdownPostsTurnOffOnce() {
        // use closes the server even when an assertion fails.
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
            server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
            CurrentDevice.init(app)
            ShadowBuild.setModel("IT801")

            // A fresh controller: each AttivitApplication of an earlier test started one.
            BatteryProtectionController::class.java.getDeclaredField("started").apply { isAccessible = true }.set(null, false)
            BatteryProtectionController.init(app)
            val deviceId = CurrentDevice.getInstance().device_id
            // The device_id must match this device for the entry to apply to it.
            StatusManager.updateCurrentShop(Gson().fromJson(
                """{"devices":[{"device_id":"$deviceId","battery_protection_mode":"hold_80"}],"open_at":{}}""",
                CurrentShop::class.java))
            // awaitMain polls until the controller has published its reason.
            awaitMain { ChargeControlReporter.protectionUnavailableReason == "node_missing" }
            assertEquals("off", ChargeControlReporter.protectionModeApplied)
            assertEquals("none", ChargeControlReporter.capability)

            // Twice in one boot: one turn-off event.
            app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
            app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
            // Counts event posts whose body has type turn and value off.
            fun turnOffs() = server.requestsTo("POST /api/partner/v1/events")
                .count { it.body.contains("\"type\":\"turn\"") && it.body.contains("\"value\":\"off\"") }
            awaitMain { turnOffs() == 1 }
            // One more second lets a late duplicate post arrive before the count is checked again.
            Thread.sleep(1000)
            assertEquals(1, turnOffs())
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }
}
