/*
 * The wallet dialogs on the Tapp screen of the seed's customer (Marco), against the REST
 * stand-in and the realtime stand-in, with the shop's paired phone present on the channel (a second
 * ably-java client): the wallet summary with its history and the e-mail of a suspended wallet; the
 * top-up (tile or custom amount under the 250 cap, request over the channel, answer, refusal or
 * 40 s timeout, CloseTransaction once closed); the giftcard purchase (amount, post, card by NFC,
 * bought); the subscription purchase (offer, request, confirm waiting for the answer or refusal).
 * The dialogs open as the right panel's cards open them (TappUtils) and are driven through their
 * page callbacks and the semantics tree.
 */
package com.lorrerio.attivitapp_tablet.checkin

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.TabletAblyService
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.communications.forgetRestQueue
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberDialog
import com.lorrerio.attivitapp_tablet.ui.dialogs.SubscriptionConfirm
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletImage
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletRequest
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletStep
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.testutil.AppRunner
import com.lorrerio.testutil.Screen
import com.lorrerio.testutil.ShopSession
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ChannelState
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.Message
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class WalletTest {
    private lateinit var server: RestServer
    private val realtimePort = ServerSocket(0).use { it.localPort }
    private val realtime = RealtimeServer(realtimePort)
    private var phone: AblyRealtime? = null
    private lateinit var channel: Channel
    /** The tablet's data messages, as the phone receives them. */
    private val heard = CopyOnWriteArrayList<JsonObject>()
    private var controller: ActivityController<TappActivity>? = null
    private lateinit var activity: TappActivity
    private val jvmHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val app get() = RuntimeEnvironment.getApplication() as AttivitApplication
    private val utils get() = TappUtils.getInstance()

    @Before
    fun setUp() {
        Thread.setDefaultUncaughtExceptionHandler(null) // the app's restart handler would end the test VM
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // frames (and the pages' endless animations) only as the clock is moved on
        ShadowChoreographer.setPaused(true)
        realtime.start()
        System.setProperty("attivitapp.realtime.host", "127.0.0.1")
        System.setProperty("attivitapp.realtime.port", realtimePort.toString())
        System.setProperty("attivitapp.realtime.tls", "false")
        // one process, one application: the realtime handlers and dialogs of an earlier test's one
        // are dropped, and so are the snackbars of its screens in Material's process-wide queue
        forgetRealtime()
        TappUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
        AblyHandler.getInstance(app).setDataHandler(TabletDataHandler.getInstance(app))
        server = ShopSession.start(app)
        RestClient.resetAuthenticationLostState()
        CurrentUser.copy(marco())

        // the shop's paired phone, present on the shop's channel
        phone = AblyRealtime(ClientOptions().apply {
            realtimeHost = "127.0.0.1"; restHost = realtimeHost; port = realtimePort; tls = false
            useBinaryProtocol = false; clientId = PHONE; token = Jwt.realtimeToken(PHONE, 600); echoMessages = false
        })
        channel = phone!!.channels.get(StatusManager.currentShopData.value!!.id)
        channel.subscribe("data") { m -> (m.data as? String)?.takeIf { it.startsWith("{") }?.let { heard.add(JsonParser.parseString(it).asJsonObject) } }
        val entered = CopyOnWriteArrayList<String>()
        channel.presence.subscribe { entered.add(it.clientId) }
        await { channel.state == ChannelState.attached }
        // the service the application starts once the shop is ready, run as Android would; the
        // phone enters once the tablet is on the channel, and its presence pairs the tablet
        StatusManager.updateIsPaired(false)
        Robolectric.buildService(TabletAblyService::class.java,
            Intent().putExtra("ablyToken", StatusManager.currentShopData.value!!.ablyToken)).create().startCommand(0, 1)
        await { CurrentDevice.getInstance().device_id in entered }
        channel.presence.enterClient(PHONE)
        ShopSession.awaitMain { StatusManager.isPaired.value == true }

        controller = Robolectric.buildActivity(TappActivity::class.java).setup()
        activity = controller!!.get()
        idle(1)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        Screen.settle()
        phone?.close()
        forgetRealtime()
        realtime.stop(100)
        ShopSession.stop(server)
        forgetRestQueue()
        // as in a new process: no shop whose token the next test's application would use
        StatusManager.updateCurrentShop(null)
        CurrentUser.setNull()
        listOf("host", "port", "tls").forEach { System.clearProperty("attivitapp.realtime.$it") }
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler)
    }

    private fun forgetRealtime() {
        AblyHandler.getInstance(app).close()
        for (c in listOf(AblyHandler::class.java, TabletDataHandler::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))

    private fun marco() = ShopSession.await<CurrentUser> { RestClient.getInstance().getSearchUserByEmail("marco@example.test", false, it) }.value!!

    /** Runs the main looper, its clock about as fast as the real one, until [condition] holds (30 s at most). */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("not reached in time", condition())
    }

    /** The paired phone answers on the shop's channel. */
    private fun phoneSends(json: String) = channel.publish(Message("data", json, PHONE), null)

    /** The tablet's messages holding key, once one has reached the phone. */
    private fun phoneGets(key: String): List<JsonObject> {
        await { heard.any { it.has(key) } }
        return heard.filter { it.has(key) }
    }

    private fun WalletRequest.tile(amount: Int) = onTile(state.tiles.first { it.amount == amount }).also { Screen.settle() }

    private fun wallet(): WalletRequest {
        utils.showWallet(activity)
        Screen.settle()
        return utils.walletFragment!!
    }

    /** Clicks the clickable node at offset from the one holding the text exactly (a keypad key). */
    private fun clickNextTo(text: String, offset: Int) {
        val clickable = Screen.nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val key = clickable.indexOfLast { k -> (listOf(k) + k.children).any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }
        clickable[key + offset].config[SemanticsActions.OnClick].action!!.invoke()
        Screen.settle()
    }

    @Test
    fun theSummaryShowsBalanceAndHistoryAndASuspendedWalletSendsTheEmailAgain() {
        // a receipt paid with 5 € of Marco's 15: 10 € left and one movement
        val receipt = ReceiptPost("user-1", 12.0, null, null, false, false, false, false, false).apply { setWalletAmount(5.0, false) }
        ShopSession.await<ReceiptResponse> { RestClient.getInstance().postReceipts(receipt, it) }
        val user = Gson().toJsonTree(marco()).asJsonObject.apply { getAsJsonObject("wallet").addProperty("temporary_disabled", true) }
        CurrentUser.copy(Gson().fromJson(user, CurrentUser::class.java))
        val dialog = wallet()
        await { dialog.state.summary?.history != null }
        val summary = dialog.state.summary!!
        assertEquals(WalletStep.SUMMARY, dialog.state.step)
        assertEquals(String.format("%.2f€", 10.0), summary.balance)
        assertTrue(summary.history!!.single().text.startsWith(String.format("%.2f€", -5.0)))
        assertTrue(Screen.shows(summary.history!!.single().text))
        // Marco's phone is hidden (no consent): the notice names his e-mail
        assertTrue(summary.grayCard && summary.warning!!.text.contains("marco@example.test"))

        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            Screen.click(str(R.string.wallet_temporary_send_email))
            await { printed.toString().contains("WALLET E-MAIL to marco@example.test") }
        } finally {
            System.setOut(out)
        }
        assertEquals(WalletStep.SUMMARY, dialog.state.step) // a suspended wallet is not charged
    }

    @Test
    fun aTileIsAskedOverTheChannelTheAnswerChargesTheWalletAndTheTransactionCloses() {
        val dialog = wallet()
        Screen.click(str(R.string.wallet_charge))
        assertEquals(WalletStep.AMOUNTS, dialog.state.step)
        assertEquals(listOf(10, 20, 50, -1), dialog.state.tiles.map { it.amount })
        dialog.tile(20)
        assertEquals(20, phoneGets("wallet").single()["amount"].asInt)
        assertEquals(str(R.string.wallet_ask_title, 20), dialog.state.confirm.title)
        phoneSends("""{"current_balance": 35.0, "expire_at": null}""")
        await { dialog.state.confirm.title == str(R.string.wallet_purchased, 20) }
        assertEquals(35.0, CurrentUser.getInstance()!!.wallet!!.current_balance, 0.0)
        idle(6)
        assertFalse(dialog.isAdded)
        assertTrue(phoneGets("close_transaction").single()["action_pending"].asBoolean)
    }

    @Test
    fun aCustomAmountOverThe250CapIsRefusedAndTheShopsRefusalClosesTheRequest() {
        val dialog = wallet()
        dialog.onCharge()
        dialog.tile(-1)
        val keypad = activity.supportFragmentManager.findFragmentByTag("fragment_number_wallet") as NumberDialog
        // 15 € in the wallet: 236 € more passes the cap of 250, 235 € doesn't
        listOf("2", "3", "6").forEach { clickNextTo(it, 0) }
        clickNextTo("0", 1) // save
        assertTrue(keypad.isAdded)
        clickNextTo("1", -1) // delete
        clickNextTo("5", 0)
        clickNextTo("0", 1)
        assertFalse(keypad.isAdded)
        assertEquals(listOf(235), phoneGets("wallet").map { it["amount"].asInt })
        phoneSends("""{"error": true, "error_code": 403}""")
        await { dialog.state.confirm.title == str(R.string.error_deny) }
        idle(7)
        assertFalse(dialog.isAdded)
        assertTrue(phoneGets("close_transaction").isNotEmpty())
    }

    @Test
    fun anUnansweredTopUpTimesOutAfter40Seconds() {
        val dialog = wallet()
        dialog.onCharge()
        dialog.tile(10)
        phoneGets("wallet")
        idle(39)
        assertEquals(str(R.string.wallet_ask_title, 10), dialog.state.confirm.title)
        idle(2)
        assertEquals(str(R.string.error_timeout), dialog.state.confirm.title)
        idle(7)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun aGiftcardIsBoughtOverTheChannelThenPutOnTheCardTapped() {
        StatusManager.updateIsNfc(true)
        utils.showGiftcardRequest(activity)
        Screen.settle()
        val dialog = utils.giftcardRequestFragment!!
        assertEquals(listOf(25, 50, -1), dialog.state.tiles.map { it.amount })
        dialog.tile(25)
        assertEquals(25, phoneGets("giftcard").single()["amount"].asInt)
        phoneSends("""{"giftcard": true, "amount": 25}""")
        await { dialog.state.confirm.title == str(R.string.wallet_giftcard_ask_title) }
        assertEquals(WalletImage.GIFTCARD_TAP, dialog.state.confirm.image)
        assertTrue(CurrentUser.getInstance()!!.isGiftcard_waiting)

        heard.clear()
        val tag = Tag.createMockTag(byteArrayOf(4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), intArrayOf(), arrayOf(), 0L)
        controller!!.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        val post = phoneGets("giftcard").single()
        assertEquals("04112233445566", post.getAsJsonObject("pass")["hash_pass"].asString)
        assertFalse(CurrentUser.getInstance()!!.isGiftcard_waiting)
        phoneSends("""{"giftcard": true, "amount": 25, "pass": {"hash_pass": "04112233445566"}}""")
        await { dialog.state.confirm.title == str(R.string.wallet_giftcard_purchased, 25) }
        assertEquals(WalletImage.GIFTCARD_CHECK, dialog.state.confirm.image)
    }

    @Test
    fun aSubscriptionRefusedByTheShopShowsTheRefusalAndOneBoughtIsConfirmed() {
        val product = Gson().fromJson("""{"id":"sub-1","name":"Caffè x10","type":"free","coins_per_product":50,
            "quantity":10,"quantity_free":1,"discounted_price":45,"visible":true}""", SubscriptionProduct::class.java)
        fun confirm(): SubscriptionConfirm {
            heard.clear()
            TappUtils.showSubscriptionDialog(activity, product)
            Screen.settle()
            Screen.click(str(R.string.subscription_ask))
            assertEquals("sub-1", phoneGets("coins_per_product").single()["id"].asString)
            assertTrue(Screen.shows(str(R.string.subscription_ask_title)))
            return activity.supportFragmentManager.fragments.filterIsInstance<SubscriptionConfirm>().single()
        }
        val refused = confirm()
        phoneSends("""{"error": true, "error_code": 412}""")
        await { Screen.shows(str(R.string.error_deny_subscription)) }
        assertTrue(refused.isAdded)
        Screen.click(str(R.string.error_deny_subscription)) // the pill tapped away: the dialog goes with it
        idle(1)
        assertFalse(refused.isAdded)

        val bought = confirm()
        phoneSends("""{"subscription_post": true, "subscription_id": "sub-1", "user_id": "user-1"}""")
        await { CurrentUser.getInstance()!!.subscription_products.isNotEmpty() }
        assertEquals("sub-1", CurrentUser.getInstance()!!.subscription_products.single().subscription_id)
        assertTrue(Screen.shows(str(R.string.subscription_purchased)))
        idle(2)
        assertFalse(bought.isAdded)
    }

    companion object {
        private const val PHONE = "phone-demo-1"
    }
}
