/*
 * Job 48: the paired phone announces a pay-first receipt ("pay_first"/"pending_receipt") on the
 * shop's channel; the tablet opens PayFirstActivity with its countdown; no choice before the
 * countdown ends loses the coins and closes the transaction; a second pending while one is live is
 * ignored, and one whose screen never opens is closed after 5 s.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.Intent
import android.os.Looper
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappSession
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class PayFirstJobTest {
    private val session = TappSession().start().also { PayFirstFlow.reset() }
    private val app = session.app

    @After
    fun tearDown() = session.close()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))

    private fun pending(id: String) =
        """{"action":"pay_first","type":"pending_receipt","pending_id":"$id","amount":12.5,"coins":125,"countdown_seconds":5,"welcome_coins":null}"""

    private fun opened(): PayFirstActivity {
        val intents = ArrayList<Intent>()
        session.awaitMain("pay-first screen") { intents += session.started(); intents.any { it.component!!.className == PayFirstActivity::class.java.name } }
        return Robolectric.buildActivity(PayFirstActivity::class.java, intents.first { it.component!!.className == PayFirstActivity::class.java.name }).setup().get()
    }

    @Test
    fun timeoutLosesAndClosesTheTransactionASecondPendingIsIgnoredAnUnopenedOneIsClosed() {
        session.phoneSends(pending("p1"))
        val activity = opened()
        session.phoneSends(pending("p2"))
        Thread.sleep(500)
        idle(0)
        assertTrue(session.started().none { it.component!!.className == PayFirstActivity::class.java.name })
        assertEquals("p1", PayFirstFlow.current!!.pendingId)

        idle(10) // 5 s countdown after the 2 s entry, then the goodbye
        assertEquals("p1", session.phoneReceives("close_transaction").get("pending_id").asString)
        assertTrue(activity.isFinishing)
        assertNull(PayFirstFlow.current)

        session.received.clear()
        session.phoneSends(pending("p3"))
        session.awaitMain("pending") { PayFirstFlow.current?.pendingId == "p3" }
        idle(6)
        assertEquals("p3", session.phoneReceives("close_transaction").get("pending_id").asString)
    }
}
