/*
 * The Tapp session's inactivity timer and exit countdown; its end closes the transaction
 * towards the paired phone (over the realtime stand-in).
 */
package com.lorrerio.attivitapp_tablet.checkin

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.CurrentUser
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class)
class TappTimersTest {
    private lateinit var app: AttivitApplication
    private lateinit var counter: Counter
    private val data get() = TabletDataHandler.getInstance(app)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as AttivitApplication
        counter = Counter(app)
        // no promo dialog at the start of these sessions
        counter.marco.add("rights", JsonArray())
    }

    @After
    fun tearDown() = counter.close()

    /**
     * Unlike the session test's helper, this returns the controller, so the test can still pause,
     * stop and destroy the screen.
     */
    private fun tapp() = Robolectric.buildActivity(TappActivity::class.java).setup().also { counter.idle(100) }

    private fun receipt(coins: Int, base: Int, amount: Double) =
        JsonParser.parseString("""{"receipt_coins":$coins,"receipt_coinsWithoutExtra":$base,"receipt_amount":$amount}""").asJsonObject

    @Test
    fun sessionEndsAfterAMinuteIdleOrItsExitCountdownAndClosesTheTransaction() {
        counter.open()
        counter.marco.addProperty("email_exists", true)
        // channel() gives the messages the paired phone receives, as JSON strings searched below.
        val phone = counter.channel()
        counter.customer()
        val session = tapp()
        val tapp = session.get()
        // With no receipt there is no exit text, so here only the idle timer can end the session.
        assertNull(tapp.rightState.exitText)
        counter.idle(59_000)
        assertFalse(tapp.isFinishing)
        // The screen stayed open at 59 s and closes by 61 s, plus the 100 ms from tapp(), so the
        // idle timer fires in between.
        counter.idle(2_000)
        assertTrue(tapp.isFinishing)
        // Ending the session also clears the current customer.
        assertNull(CurrentUser.getInstance())
        // the paired phone hears the transaction closed with nothing pending
        counter.await { phone.any { it.contains("close_transaction") } }
        // With no receipt or request in this session, action_pending is false.
        assertEquals(false, JsonParser.parseString(phone.last { it.contains("close_transaction") }).asJsonObject["action_pending"].asBoolean)
        // Destroys the finished screen before the second session starts.
        session.pause().stop().destroy()

        // after a receipt the exit counts down from the shop's 30 s
        counter.customer()
        val paid = tapp().get()
        // A receipt of 12 coins, 10 of them base, for 7.0, which starts the exit countdown.
        data.isReceipt(receipt(12, 10, 7.0))
        // the konfetti's 400 ms and 3.5 s, then a tick a second
        counter.idle(4_000)
        // The countdown starts at the shop's 30 s and drops by one each second, so 30 becomes 29.
        assertEquals(app.getString(R.string.tapp_exit_time, 30), paid.rightState.exitText)
        counter.idle(1_000)
        assertEquals(app.getString(R.string.tapp_exit_time, 29), paid.rightState.exitText)
    }

    companion object {
        @JvmStatic @BeforeClass
        fun noRealHost() = System.setProperty(RestClient.BASE_URL_PROPERTY, Counter.DEAD_URL).let {}

        @JvmStatic @AfterClass
        fun clear() = System.clearProperty(RestClient.BASE_URL_PROPERTY).let {}
    }
}
