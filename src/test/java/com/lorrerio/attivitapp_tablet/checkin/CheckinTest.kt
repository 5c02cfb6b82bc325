/*
 * Check-in: a customer identifies at the counter. An NFC card (id bytes and NDEF pass) starts
 * the search, an unknown tag or an unpaired tablet shows its error, a card while a gift card waits
 * goes to the wallet; a QR code seen by the camera (the analyzer's callback: no camera here) starts
 * it too (the phone keypad: PhoneKeypadTest); the prize QR screen; the user_identified ACK
 * handshake; and the lookup's outcomes through the REST stand-in (404, 412).
 */
package com.lorrerio.attivitapp_tablet.checkin

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import com.google.gson.JsonParser
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.PrizeQrCodeActivity
import com.lorrerio.attivitapp_tablet.ui.QrCodeActivity
import com.lorrerio.attivitapp_tablet.ui.SignUpActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.testutil.Screen
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class)
class CheckinTest {
    private lateinit var app: AttivitApplication
    private lateinit var counter: Counter

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as AttivitApplication
        // Building the Counter drops the previous TabletDataHandler instance, pauses the
        // choreographer and writes this device's id into the seed's tablet, so it must come before
        // anything opens the shop.
        counter = Counter(app)
    }

    @After
    fun tearDown() = counter.close()

    /**
     * Builds the intent an NFC tap delivers: a mock tag carrying the id bytes and, when content is
     * given, one NDEF text record with it.
     */
    private fun card(id: String, content: String? = null): Intent {
        // The hex id is read two characters per byte, so it needs an even length; "04A1B2C3D4E5F6"
        // gives 7 bytes, and "A1" becomes 161, stored as the signed byte -95.
        val bytes = id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(bytes, IntArray(0), arrayOf(), 0L))
        if (content != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("it", content))))
        return intent
    }

    /**
     * nextStartedActivity hands each started intent out only once, so the names are collected here
     * across calls.
     */
    private val opened = mutableListOf<String>()

    /** The activities started in this test (kept: a condition of Counter.await is read once more at its end). */
    private fun started(): List<String> =
        opened.apply { addAll(generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }) }

    /**
     * setup() takes the scanner through create, start and resume, so it is ready to take new
     * intents.
     */
    private fun scanner() = Robolectric.buildActivity(QrCodeActivity::class.java).setup()

    @Test
    fun cardTapStartsTheSearchUnknownTagsAndAnUnpairedTabletShowErrors() {
        counter.open()
        val qr = scanner()
        // With NDEF content the current user's pass is the hex id and its pass_content is the text
        // record.
        qr.newIntent(card(MARCO_CARD, "123456"))
        val user = CurrentUser.getInstance()!!
        assertEquals(MARCO_CARD, user.pass)
        assertEquals("123456", user.pass_object.pass_content)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // a 5-byte id is not one this shop accepts
        qr.newIntent(card("0102030405"))
        // The error is posted to the main looper, so the clock is moved on before the screen is
        // read.
        counter.idle(20)
        assertTrue(Screen.shows(app.getString(R.string.main_nfc_error)))

        // With a gift card waiting, the card is not searched but sent as a broadcast whose Pass
        // carries the card id as hash_pass.
        CurrentUser.getInstance()!!.isGiftcard_waiting = true
        qr.newIntent(card(MARCO_CARD))
        val toWallet = shadowOf(app).broadcastIntents.last { it.action == "ACTION_WALLET_GIFTCARD_NFC_RECEIVER" }
        assertEquals(MARCO_CARD, (toWallet.getSerializableExtra("pass") as Pass).hash_pass)

        StatusManager.updateIsPaired(false)
        qr.newIntent(card(MARCO_CARD))
        counter.idle(20)
        // Only the message's first 40 characters are looked for on screen.
        assertTrue(Screen.shows(app.getString(R.string.main_error_nfc).substring(0, 40)))
    }

    @Test
    fun unknownCardOpensSignUpAndAMalformedSearchShowsAnError() {
        counter.tablet.addProperty("is_standalone", true)
        counter.rest()
        counter.open()
        val qr = scanner()
        // This 7-byte id is not in the seed, so the lookup answers 404, and the user handed to the
        // sign-up takes "404" as its id.
        qr.newIntent(card("0102030405060A"))
        counter.await { SignUpActivity::class.java.name in started() }
        val unknown = CurrentUser.getInstance()!!
        assertEquals("404", unknown.id)
        assertEquals("0102030405060A", unknown.pass)
        // the sign-up's name field starts empty, not with the placeholder of the search
        assertEquals("", unknown.first_name)
        assertTrue(qr.get().isFinishing)

        // 412 from the REST stand-in
        scanner().get().searchUser(null, null, null, "12", false)
        // The 412 comes back on another thread, so await keeps running the looper until the error
        // shows.
        counter.await { Screen.shows(app.getString(R.string.generic_error)) }
    }

    @Test
    fun qrCodeSeenByTheCameraIsSearchedOnceAsAScan() {
        counter.open()
        val qr = scanner().get()
        counter.idle(20)
        qr.startCamera()
        // The analyzer and its callback are private, so reflection reaches the function the camera
        // would call with each frame.
        val analyzer = QrCodeActivity::class.java.getDeclaredField("qrCodeAnalyzer").apply { isAccessible = true }.get(qr)!!
        @Suppress("UNCHECKED_CAST")
        val detected = analyzer.javaClass.getDeclaredField("onQrCodesDetected").apply { isAccessible = true }.get(analyzer)
            as (List<Barcode>, ImageProxy) -> Unit
        // A frame whose every method returns null; the callback is only checked to take it.
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, _, _ -> null } as ImageProxy

        detected(listOf(qrCode("123456")), frame)
        val search = CurrentUser.getInstance()!!
        assertEquals("123456", search.pass_object.pass_content)
        assertTrue(search.isFrom_scan)
        // The same code a second time must leave the identical CurrentUser object in place,
        // proving no second search began.
        detected(listOf(qrCode("123456")), frame)
        assertTrue(search === CurrentUser.getInstance())
    }

    @Test
    fun prizeQrScreenShowsItsCodeAndTimesOut() {
        counter.open()
        val screen = Robolectric.buildActivity(PrizeQrCodeActivity::class.java).setup().get()
        @Suppress("UNCHECKED_CAST")
        val qrCode = PrizeQrCodeActivity::class.java.getDeclaredField("qrCode").apply { isAccessible = true }.get(screen) as MutableState<Any?>
        // The code is set asynchronously; after that, 15 s of idle clock finishes the screen and
        // clears the user.
        counter.await { qrCode.value != null }
        counter.idle(15_000)
        assertTrue(screen.isFinishing)
        assertNull(CurrentUser.getInstance())
    }

    @Test
    fun userIdentifiedIsRetriedUntilAcknowledgedAndAnUnansweredOneLosesThePairedDevice() {
        counter.phone.addProperty("app_code", 180)
        counter.open()
        val pending = AttivitApplication::class.java.getDeclaredField("pendingUserInteractionId").apply { isAccessible = true }
        val retries = AttivitApplication::class.java.getDeclaredField("pendingUserAckRetries").apply { isAccessible = true }
        val data = TabletDataHandler.getInstance(app)
        // Feeds the handler an ACK as the phone would send it, with the given interaction id.
        fun ack(id: String) = data.isUserIdentifiedAck(JsonParser.parseString("""{"user_identified_ack":true,"interaction_id":"$id"}""").asJsonObject)

        app.sendUser(SEARCH)
        val id = pending.get(app) as String
        // Without an ACK, the retry count is 1 after 2 s and 2 after 5 s.
        counter.idle(2_000)
        assertEquals(1, retries.get(app))
        counter.idle(3_000)
        assertEquals(2, retries.get(app))
        // An ACK for another interaction leaves the pending id as it was; only the matching id
        // clears it.
        ack("another")
        assertEquals(id, pending.get(app))
        ack(id)
        assertNull(pending.get(app))
        counter.idle(8_000)
        assertEquals(true, StatusManager.isPaired.value)

        // This send is never acknowledged, so 8 s later the tablet is no longer paired.
        app.sendUser(SEARCH)
        counter.idle(8_000)
        assertEquals(false, StatusManager.isPaired.value)
    }

    /**
     * Builds an ML Kit Barcode over a proxy source reporting a text QR code with this value for
     * its raw and display value, and null for any other query.
     */
    private fun qrCode(value: String) = Barcode(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
        when (method.name) {
            "getRawValue", "getDisplayValue" -> value
            "getFormat" -> Barcode.FORMAT_QR_CODE
            "getValueType" -> Barcode.TYPE_TEXT
            else -> null
        }
    } as BarcodeSource)

    companion object {
        // 14 hex characters, so card() turns it into a 7-byte id.
        const val MARCO_CARD = "04A1B2C3D4E5F6"
        // A search user with an empty id and first name, marked as read from cache.
        const val SEARCH = """{"id":"","first_name":"","from_cache":true}"""

        @JvmStatic @BeforeClass
        fun noRealHost() = System.setProperty(RestClient.BASE_URL_PROPERTY, Counter.DEAD_URL).let {}

        @JvmStatic @AfterClass
        fun clear() = System.clearProperty(RestClient.BASE_URL_PROPERTY).let {}
    }
}
