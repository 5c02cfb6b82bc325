/*
 * Prizes and pay-first against the REST stand-in and the realtime stand-in, with the paired phone (an
 * ably-java client) on the shop's channel: a prize, a right and a campaign promo redeemed from the
 * Tapp screen (card checks, confirm, post, realtime send, transition screen), a prize the phone
 * cancels (refund, close after 1 s), and pay-first: the phone's pending opens PayFirstActivity,
 * whose countdown loses and closes the transaction, or whose collect goes to the QR entry; a second
 * pending is ignored while one is live, one whose screen never opens is closed after 5 s, and one
 * left live for 5 minutes gives way. Incoming messages go through the app's TabletDataHandler on
 * the main thread, as the channel hands them on.
 */
package com.lorrerio.attivitapp_tablet.checkin

import android.content.Intent
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletAblyService
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.lorrerio.attivitapp_tablet.ui.PayFirstActivity
import com.lorrerio.attivitapp_tablet.ui.PrizeQrCodeActivity
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.attivitapp_tablet.ui.dialogs.CardViewActivityTransition
import com.lorrerio.attivitapp_tablet.ui.dialogs.SetEmail
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.Screen
import com.lorrerio.testutil.ShopSession
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.Message
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.hosts.Jwt
import stubs.hosts.RealtimeServer
import stubs.hosts.RestServer

@RunWith(AppRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class PrizeTest {
    private lateinit var server: RestServer
    private val port = ServerSocket(0).use { it.localPort }
    private val realtime = RealtimeServer(port)
    private var phone: AblyRealtime? = null
    /** The "data" messages the phone heard, as JSON. */
    private val heard = CopyOnWriteArrayList<JsonObject>()
    private val controllers = mutableListOf<ActivityController<*>>()
    private val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app get() = RuntimeEnvironment.getApplication() as AttivitApplication
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val handler get() = TabletDataHandler.getInstance(app)

    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null) // the app's restart handler would end the test VM
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // frames come as the test's clock moves (else a page that awaits every frame never lets the looper idle)
        ShadowChoreographer.setPaused(true)
        PayFirstFlow.reset()
        realtime.start()
        mapOf("host" to "127.0.0.1", "port" to "$port", "tls" to "false").forEach { (k, v) -> System.setProperty("attivitapp.realtime.$k", v) }
        StatusManager.updateIsPaired(false)
        server = ShopSession.start(app)
        RestClient.resetAuthenticationLostState()
        // an earlier test's handlers hold its Application and device id: joined again as onCreate joins them
        for (c in listOf(AblyHandler::class.java, TabletDataHandler::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AblyHandler.getInstance(app).setDataHandler(TabletDataHandler.getInstance(app))

        val options = ClientOptions().apply {
            realtimeHost = "127.0.0.1"; restHost = realtimeHost; this.port = this@PrizeTest.port; tls = false
            useBinaryProtocol = false; clientId = PHONE; token = Jwt.realtimeToken(PHONE, 600); echoMessages = false
        }
        val channel = AblyRealtime(options).also { phone = it }.channels.get(StatusManager.currentShopData.value!!.id)
        channel.subscribe { m: Message -> if (m.name == "data") heard.add(JsonParser.parseString(m.data.toString()).asJsonObject) }
        channel.presence.enterClient(PHONE)
        // the service that the app starts once the shop is ready, run as Android would
        var service: Intent? = null
        ShopSession.awaitMain { service = service ?: shadowOf(app).nextStartedService?.takeIf { it.component?.className == TabletAblyService::class.java.name }; service != null }
        Robolectric.buildService(TabletAblyService::class.java, service).create().startCommand(0, 1)
        until { StatusManager.isPaired.value == true }
    }

    @After
    fun tearDown() {
        try {
            controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            Screen.settle()
        } finally {
            phone?.close()
            AblyHandler.getInstance(app).close()
            realtime.stop(100)
            ShopSession.stop(server)
            // the next test's Application waits for a shop of its own, and queues its own requests
            StatusManager.updateIsShopReady(false)
            forgetRestQueue()
            listOf("host", "port", "tls").forEach { System.clearProperty("attivitapp.realtime.$it") }
            CurrentUser.setNull()
            Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
        }
    }

    /** Runs the main looper until the condition holds, at most 30 s. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(1)) // a frame each 16 calls: the test's clock stays close to the real one
            Thread.sleep(5)
        }
        assertTrue("not reached", condition())
    }

    private fun idle(millis: Long) = looper.idleFor(Duration.ofMillis(millis))

    /** Runs the main looper for this long, frame by frame (a page that counts its frames sees them all). */
    private fun frames(millis: Long) = repeat((millis / 16).toInt()) { idle(16) }

    /** The message the phone heard with this key. */
    private fun phoneHeard(key: String): JsonObject {
        until { heard.any { it.has(key) } }
        return heard.first { it.has(key) }
    }

    /** Marco as the lookup finds him, with a campaign promo if asked. */
    private fun marcoJson(promo: Boolean = false) = Gson().toJsonTree(
        ShopSession.await<CurrentUser> { RestClient.getInstance().getSearchUserByPhone("+393401234567", true, it) }.value!!
    ).asJsonObject.apply {
        if (promo) {
            add("promos", JsonArray().apply { add("campaign") })
            add("campaign_promo_ids", JsonArray().apply { add("prod-2") })
        }
    }

    /** Marco as the phone sends him, through the app's handler (heard by the open screen, if any). */
    private fun marco(promo: Boolean = false) {
        handler.isUser(marcoJson(promo), null)
        looper.idle()
    }

    private fun <T : android.app.Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    private fun tapp() = start(TappActivity::class.java).also { idle(1000) }

    private fun TappActivity.card(title: String) = prizePanel.state.cards.first { it.title == title }

    /** The first tap opens the card, the confirm redeems it. */
    private fun TappActivity.redeem(title: String) {
        prizePanel.onCardClick(card(title))
        assertEquals(card(title).key, prizePanel.state.openKey)
        prizePanel.onConfirm(card(title))
    }

    /** The transition screen that the Tapp screen started, with its extras. */
    private fun TappActivity.transition(): Intent = generateSequence { shadowOf(this).nextStartedActivity }.toList().let { all ->
        all.firstOrNull { it.component!!.className == CardViewActivityTransition::class.java.name } ?: throw AssertionError("started: $all finishing=$isFinishing")
    }

    @Test
    fun aPrizeIsPostedSentAndShownThenThePhoneCancelsItTheCoinsComeBackAndTheScreenCloses() {
        marco()
        val activity = tapp()
        activity.redeem("Caffè")
        val sent = phoneHeard("product_id")
        assertEquals("prod-1" to 50, sent["product_id"].asString to sent["prize_coins"].asInt)
        until { CurrentUser.getInstance()!!.coins == 70 }
        idle(2100)
        assertTrue(activity.transition().hasExtra("prize"))

        handler.isPrizeDeleted(JsonObject().apply { add("prize_cancelled", sent) })
        assertEquals(120, CurrentUser.getInstance()!!.coins)
        idle(900)
        assertFalse(activity.isFinishing)
        idle(200)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPrizeTheServerRefusesLeavesItsCardReadyForAnotherTry() {
        // the tablet's copy of Marco holds more coins than the server's 120
        handler.isUser(marcoJson().apply { addProperty("coins", 500) }, null)
        looper.idle()
        val activity = tapp()
        activity.redeem("Colazione per Marco")
        assertEquals(activity.card("Colazione per Marco").key, activity.prizePanel.state.sendingKey)
        until { activity.prizePanel.state.sendingKey == null }
        assertTrue(heard.none { it.has("product_id") })
    }

    @Test
    fun cardsShakeWithoutTheChecksThenARightAndACampaignPromoAreRedeemedSentAndShown() {
        marco(promo = true)
        val activity = tapp()
        val panel = activity.prizePanel
        assertFalse(activity.card("Colazione per Marco").tappable) // 200 coins, Marco has 120
        CurrentUser.getInstance()!!.isBenefits_disallawed = true
        panel.onCardClick(activity.card("Caffè"))
        assertNull(panel.state.openKey)
        assertEquals(activity.card("Caffè").key, panel.state.shakeKey)
        idle(500)
        assertTrue(TappUtils.getInstance().emailDialog is SetEmail)
        TappUtils.getInstance().emailDialog!!.dismissNow()
        // a user read from the customer cache, not from the network
        CurrentUser.copy(Gson().fromJson(marcoJson(promo = true), CurrentUser::class.java))
        panel.onNotifyDatasetChanged()
        panel.onCardClick(activity.card("Caffè"))
        assertNull(panel.state.openKey)
        assertEquals(2, panel.state.shakeCount)

        marco(promo = true)
        panel.onNotifyDatasetChanged()
        activity.redeem("Regalo di compleanno")
        assertEquals("right-1", phoneHeard("right").getAsJsonObject("right")["id"].asString)
        until { CurrentUser.getInstance()!!.rights.isEmpty() }
        idle(100)
        assertTrue(activity.transition().hasExtra("right"))

        activity.redeem("Cornetto")
        val promo = phoneHeard("product")
        assertEquals("prod-2" to "campaign", promo.getAsJsonObject("product")["id"].asString to promo["type"].asString)
        until { CurrentUser.getInstance()!!.campaign_promo_ids.isEmpty() }
        idle(100)
        assertTrue(activity.transition().hasExtra("promo"))
    }

    private fun pending(id: String) = JsonParser.parseString(
        """{"action":"pay_first","type":"pending_receipt","pending_id":"$id","amount":12.5,"coins":125,"countdown_seconds":5}"""
    ).asJsonObject

    /** The pay-first screen that the handler started for the phone's pending. */
    private fun payFirst(id: String): PayFirstActivity {
        assertEquals(id, handler.isPayFirstPending(pending(id))!!.pending_id)
        return start(PayFirstActivity::class.java, payFirstStarts().single())
    }

    private fun payFirstStarts() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.component!!.className == PayFirstActivity::class.java.name }.toList()

    @Test
    fun payFirstCountdownLosesAndClosesTheTransactionWhileASecondPendingIsIgnored() {
        val activity = payFirst("p1")
        handler.isPayFirstPending(pending("p2"))
        assertTrue(payFirstStarts().isEmpty())
        frames(6500) // 2 s entry, 5 s countdown: not yet
        assertFalse(Screen.shows(app.getString(R.string.payfirst_goodbye_title)))
        frames(1500)
        assertTrue(Screen.shows(app.getString(R.string.payfirst_goodbye_title)))
        assertFalse(activity.isFinishing)
        frames(2000)
        assertTrue(activity.isFinishing)
        assertEquals("p1", phoneHeard("close_transaction")["pending_id"].asString)
        assertNull(PayFirstFlow.current)
    }

    @Test
    fun payFirstCollectGoesToTheQrEntryAnUnopenedPendingIsClosedAfter5sAStaleOneGivesWay() {
        val activity = payFirst("p1")
        frames(2000)
        Screen.click(app.resources.getQuantityString(R.plurals.payfirst_collect, 125))
        frames(700)
        assertTrue(activity.isFinishing)
        assertEquals(PrizeQrCodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // the collected pending stays live until the customer checks in: for 5 minutes at most
        handler.isPayFirstPending(pending("p2"))
        assertEquals("p1", PayFirstFlow.current!!.pendingId)
        val now = PayFirstFlow.clock()
        PayFirstFlow.clock = { now + PayFirstFlow.MAX_AGE_MILLIS }
        handler.isPayFirstPending(pending("p3"))
        assertEquals("p3", PayFirstFlow.current!!.pendingId)
        assertTrue(heard.none { it.has("close_transaction") })
        idle(5000) // its screen never opened
        assertEquals("p3", phoneHeard("close_transaction")["pending_id"].asString)
        assertNull(PayFirstFlow.current)
    }

    companion object {
        private const val PHONE = "phone-demo-1"
    }
}
