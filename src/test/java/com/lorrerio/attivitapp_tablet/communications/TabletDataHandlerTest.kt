/*
 * The tablet's checks of realtime data messages reach the application (the
 * open check-in card, the waiting user callback, the ACK handshake), this package's broadcasts and
 * the upgrade's hard-block screen; a standalone device sends its messages over REST and hears the
 * answer as if it came from the channel; a user_identified that the paired device never
 * acknowledges unpairs at once when its wait ends. The handler casts its context to
 * AttivitApplication: the test hands it one attached to the test's Application, as Android would,
 * without its onCreate, which installs the app's crash handler (it ends the test VM on any later
 * uncaught exception) and needs content providers that initialise only once per Robolectric
 * sandbox; the main-thread Handler that onCreate makes is set in its place.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.CheckinCallback
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.LorrerioParams
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.TestServer
import com.lorrerio.restlibrary.attivitapp.awaitMain
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.utils.GenericCallback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TabletDataHandlerTest {

    /**
     * Broadcasts and started activities land on the base Application's shadow, so broadcast() and
     * nextStartedActivity read shadowOf(base).
     */
    private val base: Application = RuntimeEnvironment.getApplication()
    private val app = AttivitApplication().also {
        // attach is not public, so it is called by reflection; the handler field is set before the
        // TabletDataHandler below is built from this instance.
        Application::class.java.getDeclaredMethod("attach", Context::class.java).apply { isAccessible = true }.invoke(it, base)
        AttivitApplication::class.java.getDeclaredField("handler").apply { isAccessible = true }.set(it, Handler(Looper.getMainLooper()))
    }
    /**
     * Each test gets its own handler instance rather than the singleton, so no state carries over
     * between tests.
     */
    private val handler = TabletDataHandler(app)
    private val card = Card()

    private fun json(s: String) = JsonParser.parseString(s).asJsonObject
    /**
     * singleOrNull returns null when there are none or more than one, so each assertion also
     * checks the broadcast was sent exactly once.
     */
    private fun broadcast(action: String) = shadowOf(base).broadcastIntents.singleOrNull { it.action == action }

    /** An open check-in card: what the application told it. */
    class Card : CheckinCallback {
        /**
         * Records the callbacks in the order they arrive, with the product id or receipt coins
         * where they matter.
         */
        val heard = mutableListOf<String>()
        override fun onPrizeSent(prize: PrizePost?, promo: PromoPost?, rightRedeemed: RightRedeemed?) { heard.add("prize") }
        override fun onPrizeCancelled(prize: PrizePost) { heard.add("cancelled ${prize.getProduct_id()}") }
        override fun onReceiptReceived(receigpt: ReceiptResponse?) { heard.add("receipt ${receigpt!!.receipt_coins}") }
        override fun onClose(close: CloseTransaction) { heard.add("close") }
        override fun onStayReceipt(close: CloseTransaction) { heard.add("stay") }
        override fun onCoinsPressed() { heard.add("coins") }
    }

    @Before
    fun setUp() {
        com.lorrerio.restlibrary.model.CurrentDevice.init(base)
        // Each test starts with no customer, and with this test's card registered on the
        // application.
        CurrentUser.setNull()
        app.addCheckinCallback(card)
    }

    /**
     * Registers a user callback, then feeds a user message with 40 coins. The main looper is idled
     * so anything isUser posts there runs; the result is null if the callback never fires.
     */
    private fun identify(): CurrentUser? {
        var user: CurrentUser? = null
        app.setUserCallback(object : GenericCallback<CurrentUser> {
            override fun success(t: CurrentUser) { user = t }
            override fun failure(error_code: Int?, message: String?) {}
        })
        assertTrue(handler.isUser(json("""{"id":"u1","first_name":"Ada","coins":40}"""), null))
        shadowOf(Looper.getMainLooper()).idle()
        return user
    }

    @Test
    fun checkinMessagesReachTheUserAndTheOpenCard() {
        assertEquals("u1", identify()!!.id)
        assertFalse(handler.isCoins(json("""{"coins_pressed":false}""")))
        assertTrue(handler.isCoins(json("""{"coins_pressed":true}""")))
        handler.isReceipt(json("""{"receipt_coins":12,"receipt_amount":6.5}"""))
        handler.isPrizeDeleted(json("""{"prize_cancelled":{"prize_coins":15,"product_id":"p1","user_id":"u1"}}"""))
        handler.isCloseTransaction(json("""{"close_transaction":true,"action_pending":true,"pending_id":"x"}"""))
        handler.isCloseTransaction(json("""{"close_transaction":true}"""))
        // A close_transaction with action_pending gives "stay", and one without it gives "close".
        assertEquals(listOf("coins", "receipt 12", "cancelled p1", "stay", "close"), card.heard)
        // 52 is the 40 coins from identify plus the 12 receipt coins.
        assertEquals(52, CurrentUser.getInstance()!!.coins)

        // the paired device's ACK of a user_identified is handled; a message without it is not one
        assertTrue(handler.isUserIdentifiedAck(json("""{"user_identified_ack":true,"interaction_id":"i-1"}""")))
        assertFalse(handler.isUserIdentifiedAck(json("""{"interaction_id":"i-1"}""")))
    }

    @Test
    fun errorsWalletSubscriptionAndGiftcardMessagesAreBroadcastToThisApp() {
        identify()
        // error false gives null and sends no broadcast.
        assertNull(handler.isError(json("""{"error":false,"message":"ok"}""")))
        assertNull(broadcast("ACTION_ERROR"))
        handler.isError(json("""{"error":true,"error_code":404}"""))
        assertEquals(404, broadcast("ACTION_ERROR")!!.getIntExtra("error_code", 0))

        handler.isWalletUser(json("""{"current_balance":20.5,"expire_at":null}"""))
        assertEquals(20.5, CurrentUser.getInstance()!!.wallet.current_balance, 0.0)
        // The wallet broadcast is limited to this app's package.
        assertEquals(app.packageName, broadcast("ACTION_WALLET_POST_RECEIVER")!!.`package`)

        handler.isSubscriptionProductPost(json("""{"subscription_post":true,"subscription_id":"s1","user_id":"u1"}"""))
        assertTrue(broadcast("ACTION_SUBSCRIPTION_POST_RECEIVER")!!.hasExtra("subscription_prod_post"))
        assertEquals("s1", CurrentUser.getInstance()!!.subscription_products.single().subscription_id)

        handler.isWalletGiftcardPost(json("""{"giftcard":true,"amount":25}"""))
        assertTrue(broadcast("ACTION_WALLET_GIFTCARD_POST_RECEIVER")!!.hasExtra("giftcard"))
    }

    @Test
    fun upgradeCommandReplacesTheTaskWithTheHardBlockScreen() {
        assertNull(handler.isUpgradeCommand(json("""{"upgrade_command":false}""")))
        assertTrue(handler.isUpgradeCommand(json("""{"upgrade_command":true}""")) != null)
        val screen = shadowOf(base).nextStartedActivity
        assertEquals(MessageDialogActivity::class.java.name, screen.component!!.className)
        // Exactly these two flags, so the screen replaces the task instead of joining it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, screen.flags)
        assertEquals(app.getString(R.string.update_app), screen.getStringExtra("message"))
        assertTrue(screen.getBooleanExtra("hard_block", false) && screen.getBooleanExtra("internal_update", false))
    }

    @Test
    fun aStandaloneDeviceSendsOverRestAndHearsTheAnswer() {
        // use closes the server even when an assertion fails.
        TestServer().use { server ->
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(base)
            server.answer("POST /api/partner/v1/receipts", 200 to """{"receipt_coins":7,"receipt_amount":3.0}""")
            val me = com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id
            val shop = Gson().fromJson("""{"id":"shop-1","products":[],"devices":[{"device_id":"$me","is_standalone":true}]}""",
                CurrentShop::class.java)
            shop.token = "t1"
            StatusManager.updateCurrentShop(shop)
            try {
                identify()
                // On a standalone device this goes to the receipts endpoint over REST. The 7 coins
                // in the answer reach the card and the receipt broadcast as a channel message
                // would.
                handler.sendData("""{"user_id":"u1","amount":3.0,"generated_at":"2026-12-18T10:00:00.000Z"}""")
                awaitMain { card.heard.isNotEmpty() }
                assertEquals(listOf("receipt 7"), card.heard)
                assertEquals(7, broadcast(LorrerioParams.ACTION_RECEIPT_EVENT)!!.getIntExtra(LorrerioParams.EXTRA_RECEIPT_AMOUNT, 0))
                // single() also checks that only one request was sent.
                assertEquals("u1", JsonParser.parseString(server.requests.single().body).asJsonObject["user_id"].asString)
            } finally {
                StatusManager.updateCurrentShop(null)
                System.clearProperty(RestClient.BASE_URL_PROPERTY)
            }
        }
    }

    @Test
    fun aUserIdentifiedThePairedDeviceNeverAcknowledgesUnpairsAtOnceAtTheTimeout() {
        TestServer().use { server ->
            System.setProperty(RestClient.BASE_URL_PROPERTY, server.url)
            RestClient.init(base)
            val me = com.lorrerio.restlibrary.model.CurrentDevice.getInstance().device_id
            // Only the paired relation is set: this device is paired with phone-1, which is listed
            // as the second device.
            StatusManager.updateCurrentShop(Gson().fromJson("""{"id":"shop-1","products":[],"devices":[
                {"device_id":"$me","paired_device":"phone-1"},{"device_id":"phone-1","app_code":180}]}""", CurrentShop::class.java))
            // A new AblyHandler, so its data handler is this test's handler rather than one left
            // by an earlier test.
            AblyHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            AblyHandler.getInstance(base).setDataHandler(handler)
            handler.newPresence()
            val looper = shadowOf(Looper.getMainLooper())
            try {
                app.sendUser("""{"id":"u1"}""")
                looper.idleFor(Duration.ofSeconds(7)) // sent again at 2 s and 5 s
                // Still paired at 7 s and unpaired by 9 s: the wait ends in between, and no
                // further delay passes before it unpairs.
                assertEquals(true, StatusManager.isPaired.value)
                looper.idleFor(Duration.ofSeconds(2))
                assertEquals(false, StatusManager.isPaired.value)
            } finally {
                StatusManager.updateCurrentShop(null)
                System.clearProperty(RestClient.BASE_URL_PROPERTY)
                // The REST queue used here is forgotten, since the clock was moved on.
                forgetRestQueue()
            }
        }
    }
}
