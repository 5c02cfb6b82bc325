/*
 * Sends the updater's infos broadcast to an UpdaterInfoReceiver registered on the test
 * application. It then checks that CurrentDevice keeps the version and flags, and that the updater
 * check which follows downloads the offered apk and posts an updater event. TestServer answers the
 * update query, the file download and the event posts. The md5 it hands out is computed from the
 * served bytes, so the downloaded file matches it.
 */
package com.lorrerio.restlibrary.receiver

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.LorrerioParams
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.math.BigInteger
import java.security.MessageDigest

/**
 * The updater's infos (its answer to the wake-up) are kept for the pings, and the server is
 * asked for a newer updater, which PostUpdateUpdaterJob downloads, checks and installs (root).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdaterInfoReceiverTest {

    @Test
    fun updaterInfosAreKeptAndANewerUpdaterIsInstalled() {
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            CurrentDevice.init(app)
            StatusManager.updateCurrentShop(null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
            val apk = "updater apk 2.0"
            // Lowercase hex of the MD5 digest, zero-padded to 32 characters so that a leading zero
            // byte keeps the length.
            val md5 = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(apk.toByteArray())))
            server.answer("GET /api/partner/v1/updates/updater", 200 to
                """{"new_version_avaiable":true,"version_name":"2.0","file_url":"${server.url}/files/Updater.apk","md5":"$md5"}""")
            server.answer("GET /files/Updater.apk", 200 to apk)
            server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
            // As AttivitApplication registers it.
            ContextCompat.registerReceiver(app, UpdaterInfoReceiver(), IntentFilter(LorrerioParams.INTENT_UPDATER_INFOS),
                ContextCompat.RECEIVER_EXPORTED)

            app.sendBroadcast(Intent(LorrerioParams.INTENT_UPDATER_INFOS).putExtra("updater_version", "1.4")
                .putExtra("updater_activated", true).putExtra("updater_root_avaiable", true))
            // Delivers the broadcast to the receiver on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            val device = CurrentDevice.getInstance()
            assertEquals("1.4", device.updater_version)
            assertTrue(device.isUpdater_activated && device.updater_root_avaiable)

            // The installer posts the updater upgrade once the file checked out.
            awaitMain { server.requestsTo("POST /api/partner/v1/events").any { it.body.contains("\"value\":\"updater\"") } }
            val ask = server.requestsTo("GET /api/partner/v1/updates/updater").first()
            // The update query carries the version taken from the broadcast.
            assertTrue(ask.query!!.contains("current_version=1.4"))
            assertEquals(1, server.requestsTo("GET /files/Updater.apk").size)
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }
}
