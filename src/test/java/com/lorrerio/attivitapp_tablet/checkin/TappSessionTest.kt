/*
 * The Tapp session of an identified customer (its timers: TappTimersTest). A receipt
 * arriving over the channel (through TabletDataHandler into AttivitApplication.receiptReceived and the TappCheckinCallback the screen registers); the
 * receipt held for the next card in pay-first; the standalone auto check-in posted to the REST
 * stand-in; the customer known only from the cache.
 */
package com.lorrerio.attivitapp_tablet.checkin

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Socket.PayFirstPending
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class TappSessionTest {
    private lateinit var app: AttivitApplication
    private lateinit var counter: Counter
    /**
     * A getter that is read anew on each use, because app is only set in setUp and cannot be read
     * when the class is constructed.
     */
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
     * Builds the Tapp screen through create, start and resume, then lets 100 ms of looper time
     * pass before the test inspects it.
     */
    private fun tapp(): TappActivity = Robolectric.buildActivity(TappActivity::class.java).setup().get().also { counter.idle(100) }

    /**
     * This is the receipt payload as the channel carries it. With no wallet, the template writes
     * wallet_amount as a JSON null rather than leaving the key out.
     */
    private fun receipt(coins: Int, base: Int, amount: Double, wallet: Double? = null) =
        JsonParser.parseString("""{"receipt_coins":$coins,"receipt_coinsWithoutExtra":$base,"receipt_amount":$amount,"wallet_amount":$wallet}""").asJsonObject

    @Test
    fun receiptOverTheChannelCreditsTheCustomerAndPlaysOnTheTappScreen() {
        counter.open()
        counter.marco.addProperty("receipts_counter", 2)
        counter.marco.addProperty("should_set_email", true)
        counter.customer()
        val tapp = tapp()

        // A non-null result means the receipt was taken, and the customer is credited at once,
        // before any animation runs.
        assertTrue(data.isReceipt(receipt(12, 10, 7.0, wallet = 5.0)) != null)
        val user = CurrentUser.getInstance()!!
        // 132 means the customer had 120 coins before the 12 receipt coins, and receipts_counter
        // moves from the 2 set above to 3.
        assertEquals(132, user.coins)
        assertEquals(3, user.receipts_counter)
        assertEquals(10.0, user.wallet.current_balance, 0.001)

        counter.idle(400)
        assertTrue(tapp.konfetti.isActive())
        // the third receipt of a customer who has to set an e-mail asks for it
        assertTrue(tapp.tappUtils!!.emailDialog!!.isAdded)
        counter.idle(3_500)
        // The coins line shows receipt_coinsWithoutExtra, which is 10, not the 12 credited. It is
        // checked after the konfetti's 400 ms delay plus its 3.5 s.
        assertEquals(app.getString(R.string.action_receipt_text, 10), tapp.feedbackState.coins.text)
        assertTrue(tapp.feedbackState.coins.visible)
        assertEquals("132", tapp.rightState.coinsText)
        assertEquals("3", tapp.rightState.checkins)
        counter.idle(1_000)
        // The bonus is receipt_coins minus receipt_coinsWithoutExtra, so 12 - 10 = 2, shown one
        // second after the coins line.
        assertEquals(app.getString(R.string.action_receipt_bonus_text, 2), tapp.feedbackState.bonus.text)
        assertTrue(tapp.feedbackState.wallet.visible)
        assertTrue(tapp.rightState.exitText != null)
    }

    @Test
    fun payFirstReceiptWaitsForTheNextTappScreenButNotLongerThan15Seconds() {
        counter.open()
        // Starts the pay-first flow with PAY_FIRST's pending receipt, so the next receipt is held
        // for a Tapp screen instead of playing at once.
        PayFirstFlow.start(PayFirstPending.from(PAY_FIRST)!!)
        counter.customer()
        data.isReceipt(receipt(12, 12, 7.0))
        assertEquals(132, CurrentUser.getInstance()!!.coins)
        val first = Robolectric.buildActivity(TappActivity::class.java).setup()
        // delivered 300 ms after the screen registers its card, then the konfetti (400 ms) and its 3.5 s
        counter.idle(4_000)
        counter.await { first.get().feedbackState.coins.visible }
        assertEquals(app.getString(R.string.action_receipt_text, 12), first.get().feedbackState.coins.text)
        // Tears the first screen down, so the second receipt finds no screen registered to play
        // on.
        first.pause().stop().destroy()

        counter.customer()
        data.isReceipt(receipt(12, 12, 7.0))
        // 16 s pass before a screen opens, which is past the 15 s a held receipt waits, so the
        // late screen has nothing to show.
        counter.idle(16_000)
        val late = tapp()
        counter.idle(5_000)
        assertFalse(late.feedbackState.coins.visible)
    }

    @Test
    fun standaloneTabletChecksInAfterSixHoursAndNotBefore() {
        counter.tablet.addProperty("is_standalone", true)
        counter.tablet.addProperty("is_standalone_checkin", true)
        counter.shop.addProperty("standalone_receipt_value", 10)
        counter.rest()
        counter.open()
        // The formatter uses UTC so that the literal Z in the pattern matches the time zone of the
        // written timestamp.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The last receipt is 7 h old, past the 6 h a standalone tablet waits before it checks in
        // on its own.
        counter.marco.addProperty("last_receipt_at", format.format(Date(System.currentTimeMillis() - 7 * 3600_000L)))
        counter.customer()
        val tapp = tapp()
        counter.idle(500)
        // posted to the REST stand-in; its answer comes back as a receipt of the session
        counter.await { CurrentUser.getInstance()!!.receipts_counter == 8 }
        assertTrue(CurrentUser.getInstance()!!.coins > 120)
        tapp.finish()

        // Only 2 h have passed since the last receipt, under the 6 h, so no check-in is posted and
        // the screen shows the not-yet-time text.
        counter.marco.addProperty("last_receipt_at", format.format(Date(System.currentTimeMillis() - 2 * 3600_000L)))
        counter.customer()
        val soon = tapp()
        assertEquals(app.getString(R.string.tapp_standalone_nocheckintime_version), soon.rightState.standaloneNoCheckinTime)
        assertTrue(soon.checked)
    }

    @Test
    fun customerKnownOnlyFromTheCacheGetsAHintInsteadOfPrizes() {
        counter.open()
        counter.marco.addProperty("from_cache", true)
        // Sets the customer directly from marco marked from_cache, without counter.customer(), so
        // the screen opens on cached data only.
        CurrentUser.copy(com.google.gson.Gson().fromJson(counter.marco, CurrentUser::class.java))
        val tapp = tapp()
        assertFalse(tapp.rightState.settingsVisible)
        tapp.prizeClicked(false)
        assertEquals(R.string.tapp_user_cache, tapp.prizePanel.state.cacheText)
        assertTrue(tapp.prizePanel.state.cacheTextVisible)
        counter.idle(6_000)
        assertTrue(tapp.prizePanel.state.cacheVisible)

        // the network's answer for the same customer refreshes the open screen
        counter.marco.addProperty("from_cache", false)
        counter.marco.addProperty("coins", 150)
        // The same JSON, now with from_cache false and 150 coins, reaches isUser as a network
        // answer. The open screen updates in place and stays open.
        data.isUser(counter.marco, null)
        counter.idle(100)
        assertEquals("150", tapp.rightState.coinsText)
        assertTrue(tapp.rightState.settingsVisible)
        assertFalse(tapp.isFinishing)
    }

    @Test
    fun aScreenPausedAndResumedStillHearsTheCustomersUpdate() {
        counter.open()
        counter.customer()
        val screen = Robolectric.buildActivity(TappActivity::class.java).setup()
        counter.idle(100)
        // a dialog or the screen off in between
        screen.pause().resume()
        counter.marco.addProperty("coins", 150)
        // The update arrives after resume, and the 150 coins showing prove the screen still
        // receives customer updates after the pause.
        data.isUser(counter.marco, null)
        counter.idle(100)
        assertEquals("150", screen.get().rightState.coinsText)
    }

    companion object {
        val PAY_FIRST = JsonParser.parseString(
            """{"action":"pay_first","type":"pending_receipt","pending_id":"p-1","amount":7.0,"coins":12,"countdown_seconds":60}""").asJsonObject

        @JvmStatic @BeforeClass
        fun noRealHost() = System.setProperty(RestClient.BASE_URL_PROPERTY, Counter.DEAD_URL).let {}

        @JvmStatic @AfterClass
        fun clear() = System.clearProperty(RestClient.BASE_URL_PROPERTY).let {}
    }
}
