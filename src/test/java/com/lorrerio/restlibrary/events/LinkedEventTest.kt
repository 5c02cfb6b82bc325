/*
 * Checks that presence changes from the paired device, fed through DataActionHandlerTest's
 * RecordingHandler, reach the events endpoint as linked posts only after 30 s unchanged. The
 * main-looper clock is moved forward with idle, so the hold passes at once. linked() reads back
 * each linked post's value in the order it was sent.
 */
package com.lorrerio.restlibrary.events

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.communications.DataActionHandlerTest
import com.lorrerio.restlibrary.communications.StatusManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The paired device's presence, once it held 30 s, is posted as a linked event. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkedEventTest {

    @Test
    fun presenceChangesArePostedAsLinkedOnceTheyHeld30Seconds() {
        TestServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(app)
            // Clears any current shop that another test left in StatusManager.
            StatusManager.updateCurrentShop(null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t1").commit()
            server.answer("POST /api/partner/v1/events", 200 to """{"error":false}""")
            fun linked() = server.requestsTo("POST /api/partner/v1/events").filter { it.body.contains("\"type\":\"linked\"") }
                .map { Regex("\"value\":\"([^\"]*)\"").find(it.body)!!.groupValues[1] }
            val handler = DataActionHandlerTest.RecordingHandler(app)
            fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

            handler.newPresence()
            idle(30)
            // Lost and back within 30 s: the loss is dropped.
            handler.presenceLost()
            idle(29)
            handler.newPresence()
            idle(30)
            handler.presenceLost()
            idle(30)
            awaitMain { linked().lastOrNull() == "false" }
            // Trace: the first presence posts true after 30 s, and the loss that lasts only 29 s
            // is dropped. The last loss holds for 30 s and posts false. Leading trues are
            // stripped, so exactly one false must follow them.
            assertEquals(listOf("false"), linked().dropWhile { it == "true" })
            System.clearProperty(RestClient.BASE_URL_PROPERTY)
        }
    }
}
