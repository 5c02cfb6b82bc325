/*
 * Tests DataActionHandler's classifiers on JSON messages through RecordingHandler.
 * RecordingHandler keeps every sendData payload and counts checkForBootActivityStarted calls
 * instead of acting on them. A classifier returns null or false for a message it does not claim,
 * so one receipt is offered to several of them. setUp clears CurrentUser and builds a fresh
 * handler before each test, because the tests read and change the CurrentUser singleton.
 * Broadcasts are read from the Robolectric shadow of the Application.
 */
package com.lorrerio.restlibrary.communications

import android.app.Application
import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.restlibrary.LorrerioParams
import com.lorrerio.restlibrary.model.CurrentUser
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataActionHandlerTest {

    /** The app's part of the handler: what it sends and whether it was told of a presence. */
    class RecordingHandler(context: Context) : DataActionHandler(context) {
        /**
         * Payloads are kept in the order sent. The presence test reads bootChecks too.
         */
        val sent = mutableListOf<String>()
        var bootChecks = 0
        override fun sendData(data: String) { sent.add(data) }
        override fun checkForBootActivityStarted() { bootChecks++ }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var handler: RecordingHandler

    private fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject
    private fun broadcasts() = shadowOf(app).broadcastIntents

    @Before
    fun setUp() {
        CurrentUser.setNull()
        handler = RecordingHandler(app)
    }

    @Test
    fun receiptIsClaimedOnlyByItsCheckAndBroadcast() {
        val receipt = json("""{"receipt_coins":12,"receipt_coinsWithoutExtra":10,"receipt_amount":6.5}""")
        assertNull(handler.isPrize(receipt))
        assertNull(handler.isCloseTransaction(receipt))
        assertFalse(handler.isUser(receipt, null))
        // Only isReceipt claims the receipt, and it also sends exactly one broadcast.
        assertEquals(12, handler.isReceipt(receipt)!!.receipt_coins)
        val intent = broadcasts().single()
        assertEquals(LorrerioParams.ACTION_RECEIPT_EVENT, intent.action)
        // The extra named as an amount carries the receipt's coins, 12, not receipt_amount 6.5.
        // The broadcast is limited to this app's package.
        assertEquals(12, intent.getIntExtra(LorrerioParams.EXTRA_RECEIPT_AMOUNT, 0))
        assertEquals(app.packageName, intent.`package`)
    }

    @Test
    fun malformedMessagesAreLeftUnclaimed() {
        // Each field has the wrong JSON type: a string where a number is read, and an object as
        // pending_id. The classifiers return null instead of throwing, and nothing is broadcast.
        val bad = json("""{"receipt_coins":"many","power_error":"yes","close_transaction":true,"pending_id":{}}""")
        assertNull(handler.isReceipt(bad))
        assertNull(handler.isPowerError(bad))
        assertNull(handler.isCloseTransaction(bad))
        assertTrue(broadcasts().isEmpty())
    }

    @Test
    fun ackRequestIsAnsweredAndTheUserStillArrives() {
        val identified = json("""{"id":"u1","first_name":"Ada","coins":40,"recipient_id":"tablet-1","interaction_id":"i-9"}""")
        // The request is not claimed as handled, yet one ack is sent that echoes interaction_id
        // and recipient_id. That ack is itself recognised by isUserIdentifiedAck.
        assertFalse(handler.isUserIdentifiedAckRequest(identified))
        val ack = json(handler.sent.single())
        assertTrue(ack["user_identified_ack"].asBoolean)
        assertEquals("i-9", ack["interaction_id"].asString)
        assertEquals("tablet-1", ack["recipient_id"].asString)
        assertTrue(handler.isUserIdentifiedAck(ack))

        var received: CurrentUser? = null
        assertTrue(handler.isUser(identified, object : GenericCallback<CurrentUser> {
            override fun success(t: CurrentUser) { received = t }
            override fun failure(error_code: Int?, message: String?) {}
        }))
        // The same message still yields the user to the callback and stores it as CurrentUser with
        // its 40 coins.
        assertEquals("u1", received!!.id)
        assertEquals(40, CurrentUser.getInstance()!!.coins)

        // a prize this user took on the other device costs its coins; another user's does not
        handler.isPrize(json("""{"prize_coins":15,"product_id":"p1","user_id":"u1","generated_at":"2026-01-01T10:00:00.000Z"}"""))
        handler.isPrize(json("""{"prize_coins":5,"product_id":"p1","user_id":"u2"}"""))
        // 40 − 15 = 25: only u1's prize is charged and counted.
        assertEquals(25, CurrentUser.getInstance()!!.coins)
        assertEquals(1, CurrentUser.getInstance()!!.prizes_counter)
        // a right redeemed for this user that lacks its right is left unclaimed, not thrown
        assertNull(handler.isRightRedeemed(json("""{"right_redeemed":true,"user_id":"u1"}""")))
    }

    @Test
    fun sameUserAgainIsAnUpdateAndACachedOneNeverReplacesANetworkOne() {
        // A cached empty user comes first, then u1 from the network. That is not an update,
        // because the previous user is a different one.
        handler.isUser(json("""{"id":"","first_name":"","from_cache":true}"""), null)
        handler.isUser(json("""{"id":"u1","first_name":"Ada","coins":7}"""), null)
        assertFalse(CurrentUser.getInstance()!!.isUpdate_from_previous)
        // u1 again from the network counts as an update and brings 9 coins.
        handler.isUser(json("""{"id":"u1","first_name":"Ada","coins":9}"""), null)
        assertTrue(CurrentUser.getInstance()!!.isUpdate_from_previous)
        // A cached u1 with 0 coins arrives after the network one and leaves the coins at 9.
        handler.isUser(json("""{"id":"u1","first_name":"","coins":0,"from_cache":true}"""), null)
        assertEquals(9, CurrentUser.getInstance()!!.coins)
    }
}
