/*
 * Runs the boot path inside Robolectric with a plain Application, so only the manifest's receivers
 * react. The boot broadcast is sent, the main looper is drained so the receiver runs, and then the
 * activity start it recorded is inspected.
 */
package com.lorrerio.attivitapp_tablet.receiver

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.lorrerio.attivitapp_tablet.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The manifest's boot receiver opens MainActivity in a new task. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootReceiverTest {

    @Test
    fun bootCompletedOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcasts reach receivers through the main looper. Without this idle, no start would be
        // recorded yet.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // A start from a receiver's non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
        // bit is checked on its own.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
