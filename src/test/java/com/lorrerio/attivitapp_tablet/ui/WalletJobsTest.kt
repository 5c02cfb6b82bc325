/*
 * Jobs 42-44 from the Tapp screen, against the REST and realtime stand-ins with the paired phone on
 * the shop's channel: the wallet summary with its history (a disabled wallet asks for the e-mail),
 * the top-up (tile or custom amount under the 250 cap, request over the channel, answer, error or
 * 40 s timeout, CloseTransaction on dismiss) and the giftcard purchase (amount, post, card, bought).
 */
package com.lorrerio.attivitapp_tablet.ui

import android.os.Looper
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappSession
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.testutil.Screen
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class WalletJobsTest {
    private val session = TappSession().start()
    private val app = session.app

    @After
    fun tearDown() = session.close()

    private fun tapp(): TappActivity = Robolectric.buildActivity(TappActivity::class.java).setup().get().also { idle(1) }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))

    @Test
    fun walletSummaryShowsBalanceAndHistory() {
        // a receipt paid with 5 € of the wallet: 10 € left and one movement
        val receipt = ReceiptPost("user-1", 12.0, null, null, false, false, false, false, false).apply { setWalletAmount(5.0, false) }
        session.await(TappSession.Answer<ReceiptResponse>().also { RestClient.getInstance().postReceipts(receipt, it) })
        session.lookup()
        tapp()
        session.tap(app.getString(R.string.wallet_summary_title))
        session.awaitMain("history") { Screen.shows("-5.00€ \uD83D\uDCC6") }
        assertTrue(Screen.shows("10.00€"))
        session.click(app.getString(R.string.wallet_charge))
        assertTrue(Screen.shows(app.getString(R.string.wallet_custom_amount)))
    }

    @Test
    fun aTemporarilyDisabledWalletSendsTheEmailInsteadOfCharging() {
        session.lookup { it.getAsJsonObject("wallet").addProperty("temporary_disabled", true) }
        tapp()
        idle(2) // the disabled wallet comes back, greyed, after a second
        session.tap(app.getString(R.string.wallet_summary_title))
        val printed = session.printed {
            session.click(app.getString(R.string.wallet_temporary_send_email))
            Thread.sleep(500) // the stand-in's answer
            session.frame(100)
        }
        assertTrue(printed, printed.contains("WALLET E-MAIL to marco@example.test"))
        assertEquals(app.getString(R.string.wallet_temporary_disabled_email_sent), ShadowToast.getTextOfLatestToast())
        assertTrue(Screen.shows(app.getString(R.string.wallet_temporary_send_email)))
    }

    @Test
    fun topUpTileIsAskedOverTheChannelTheAnswerChargesTheWalletAndTheTransactionCloses() {
        session.lookup()
        tapp()
        session.tap(app.getString(R.string.wallet_summary_title))
        session.click(app.getString(R.string.wallet_charge))
        session.tap("20€")
        val request = session.phoneReceives("wallet")
        assertEquals(20, request.get("amount").asInt)
        session.phoneSends("""{"current_balance": 35.0, "expire_at": null}""")
        session.awaitMain("purchase") { Screen.shows(String.format(app.getString(R.string.wallet_purchased), 20)) }
        assertEquals(35.0, CurrentUser.getInstance()!!.wallet!!.current_balance, 0.0)
        idle(7)
        assertTrue(session.phoneReceives("close_transaction").get("action_pending").asBoolean)
    }

    @Test
    fun topUpRefusedByThePhoneCustomAmountOverTheCapAndNoAnswerIn40s() {
        session.lookup()
        val activity = tapp()
        session.tap(app.getString(R.string.wallet_summary_title))
        session.click(app.getString(R.string.wallet_charge))
        session.tap("10€")
        session.phoneReceives("wallet")
        session.phoneSends("""{"error": true, "error_code": 412}""")
        session.awaitMain("refusal") { Screen.shows(app.getString(R.string.error_deny)) }
        idle(8)
        assertTrue(!Screen.shows(app.getString(R.string.error_deny)))

        // custom amount: 240 € over the 15 € balance passes the 250 cap, it is refused; 200 € goes
        session.received.clear()
        session.tap(app.getString(R.string.wallet_summary_title))
        session.click(app.getString(R.string.wallet_charge))
        session.tap(app.getString(R.string.wallet_custom_amount))
        customAmount("240")
        assertTrue(Screen.shows("240€"))
        (activity.supportFragmentManager.findFragmentByTag("fragment_number_wallet") as DialogFragment).dismiss()
        session.tap(app.getString(R.string.wallet_custom_amount))
        customAmount("200")
        assertEquals(200, session.phoneReceives("wallet").get("amount").asInt)
        assertEquals(0, session.received.count { it.contains("240") })
        idle(41)
        assertTrue(Screen.shows(app.getString(R.string.error_timeout)))
    }

    /** Types the amount on the number dialog's keys and saves (the last key, without text). */
    private fun customAmount(digits: String) {
        for (digit in digits) session.click(digit.toString())
        Screen.nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        session.frame(100)
    }

    @Test
    fun giftcardBoughtOverTheChannelThenCardTappedByNfc() {
        StatusManager.updateIsNfc(true)
        session.lookup()
        val tapp = Robolectric.buildActivity(TappActivity::class.java).setup()
        idle(1)
        session.tap(app.getString(R.string.tapp_giftcard_title))
        session.tap("25€")
        assertEquals(25, session.phoneReceives("giftcard").get("amount").asInt)
        session.phoneSends("""{"giftcard": true, "amount": 25}""")
        session.awaitMain("card request") { Screen.shows(app.getString(R.string.wallet_giftcard_ask_title)) }
        assertTrue(CurrentUser.getInstance()!!.isGiftcard_waiting)

        session.received.clear()
        val tag = Tag.createMockTag(byteArrayOf(4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), intArrayOf(), arrayOf(), 0L)
        tapp.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        val post = session.phoneReceives("giftcard")
        assertEquals("04112233445566", post.getAsJsonObject("pass").get("hash_pass").asString)
        session.phoneSends("""{"giftcard": true, "amount": 25, "pass": {"hash_pass": "04112233445566"}}""")
        session.awaitMain("purchase") { Screen.shows(String.format(app.getString(R.string.wallet_giftcard_purchased), 25)) }
    }
}
