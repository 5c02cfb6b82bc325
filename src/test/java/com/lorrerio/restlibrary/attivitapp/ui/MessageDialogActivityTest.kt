/*
 * Both tests build MessageDialogActivity through Robolectric. The first serves the internal-update
 * route two answers in turn from a local TestServer: one with a digest of 32 zeros that does not
 * match the served bytes, then one with the real MD5 of those bytes. It opens the screen once for
 * each answer. The second test only checks the screen's lifecycle timing on the main looper.
 */
package com.lorrerio.restlibrary.attivitapp.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Duration

/**
 * The internal update screen asks for the device's update, downloads it, keeps it only when
 * its MD5 matches (then installs it through the root shell) and closes either way.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessageDialogActivityTest {

    @Test
    fun theInternalUpdateDownloadsCheckedFilesAndClosesEitherWay() {
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            CurrentDevice.init(app)
            StatusManager.updateCurrentShop(null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
            val apk = "tablet apk 3.0"
            // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits. A
            // digest starting with byte 0x0a therefore keeps its leading zero.
            val md5 = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(apk.toByteArray())))
            fun update(md5: String) = 200 to
                """{"new_version_available":true,"version_name":"3.0","file_url":"${server.url}/files/AttivitAppTablet.apk","md5":"$md5"}"""
            // The first request gets the mismatching digest, and the second and any later ones get
            // the matching digest.
            server.answer("GET /api/partner/v1/internal_updates", update("0".repeat(32)), update(md5))
            server.answer("GET /files/AttivitAppTablet.apk", 200 to apk)
            // The download is looked for in the external cache directory when there is one, else
            // in the internal cache directory.
            val file = File(app.externalCacheDir ?: app.cacheDir, "AttivitAppTablet.apk")
            // setup() takes the activity through create, start and resume, so the update request
            // starts as soon as open returns.
            fun open() = Robolectric.buildActivity(MessageDialogActivity::class.java,
                Intent(app, MessageDialogActivity::class.java).putExtra("message", "Aggiornamento")
                    .putExtra("hard_block", true).putExtra("internal_update", true)).setup().get()

            // A file whose MD5 does not match is thrown away.
            val refused = open()
            // The screen finishes even though the file was refused, and nothing stays on disk.
            awaitMain { refused.isFinishing }
            assertFalse(file.exists())

            val updated = open()
            awaitMain { updated.isFinishing }
            assertTrue(file.exists())
            // Two requests, one per opening. The first carries the device id,
            // check_paired_device=true and the stored token in its header.
            val ask = server.requestsTo("GET /api/partner/v1/internal_updates")
            assertEquals(2, ask.size)
            assertTrue(ask[0].query!!.contains("device_id=${CurrentDevice.getInstance().device_id}"))
            assertTrue(ask[0].query!!.contains("check_paired_device=true"))
            assertEquals("t1", ask[0].token)
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }

    @Test
    fun aMessageLeftAndOpenedAgainWithinFiveSecondsStaysOpen() {
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(MessageDialogActivity::class.java,
            Intent(app, MessageDialogActivity::class.java).putExtra("message", "Ciao")).setup()
        // The screen is paused and at once resumed. The main looper then runs 6 s of scheduled
        // work, past five seconds, and the screen is still not finishing.
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(screen.get().isFinishing)
    }
}
