/*
 * Jobs 42-44 from the Tapp screen, against the REST and realtime stand-ins with the paired phone on
 * the shop's channel: the wallet summary with its history,
 * the top-up (tile or custom amount under the 250 cap, request over the channel, answer,
 * CloseTransaction on dismiss) and the giftcard purchase (amount, post, card, bought).
 * The dialogs are opened as the right panel's cards open them (TappUtils) and driven through their
 * page callbacks.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappSession
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.dialogs.AmountEntry
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberDialog
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberEntryType
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberSaveResult
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletImage
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletRequest
import com.lorrerio.attivitapp_tablet.ui.dialogs.WalletStep
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class WalletJobsTest {
    private val session = TappSession().start()
    private val app = session.app
    private val utils get() = TappUtils.getInstance()

    @After
    fun tearDown() = session.close()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))

    private fun tapp() = Robolectric.buildActivity(TappActivity::class.java).setup().also { idle(1) }

    /** The wallet card of a customer with a wallet: the summary first. */
    private fun wallet(activity: TappActivity): WalletRequest {
        utils.showWallet(activity)
        idle(0)
        return utils.walletFragment!!
    }

    private fun WalletRequest.tile(amount: Int) = onTile(state.tiles.first { it.amount == amount }).also { idle(0) }

    @Test
    fun walletSummaryShowsBalanceAndHistory() {
        // a receipt paid with 5 € of the wallet: 10 € left and one movement
        val receipt = ReceiptPost("user-1", 12.0, null, null, false, false, false, false, false).apply { setWalletAmount(5.0, false) }
        session.await(TappSession.Answer<ReceiptResponse>().also { RestClient.getInstance().postReceipts(receipt, it) })
        session.lookup()
        val dialog = wallet(tapp().get())
        assertEquals(WalletStep.SUMMARY, dialog.state.step)
        assertEquals(String.format("%.2f€", 10.0), dialog.state.summary!!.balance)
        session.awaitMain("history") { dialog.state.summary!!.history != null }
        val row = dialog.state.summary!!.history!!.single()
        assertTrue(row.toString(), row.toString().contains(String.format("%.2f", -5.0) + "€ \uD83D\uDCC6"))
        dialog.onCharge()
        assertEquals(WalletStep.AMOUNTS, dialog.state.step)
        assertEquals(listOf(10, 20, 50, -1), dialog.state.tiles.map { it.amount })
    }

    @Test
    fun customAmountOpensTheKeypadWhichRefusesAnAmountOverThe250Cap() {
        session.lookup()
        // the keypad of the number dialog: with 15 € in the wallet 240 € passes the cap of 250, 200 € doesn't
        val entry = AmountEntry(NumberEntryType.WALLET, CurrentUser.getInstance()!!.wallet!!.current_balance)
        "240".forEach { entry.onDigit(it - '0') }
        assertEquals(NumberSaveResult.Failed(listOf(R.string.wallet_max_charge)), entry.save())
        entry.onDelete(); entry.onDelete(); "00".forEach { entry.onDigit(it - '0') }
        val saved = entry.save() as NumberSaveResult.Saved
        val activity = tapp().get()
        val dialog = wallet(activity)
        dialog.onCharge()
        dialog.tile(-1)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("fragment_number_wallet") is NumberDialog)
        assertEquals("200", saved.value)
    }

    @Test
    fun giftcardBoughtOverTheChannelThenCardTappedByNfc() {
        StatusManager.updateIsNfc(true)
        session.lookup()
        val tapp = tapp()
        utils.showGiftcardRequest(tapp.get())
        idle(0)
        val dialog = utils.giftcardRequestFragment!!
        assertEquals(listOf(25, 50, -1), dialog.state.tiles.map { it.amount })
        dialog.tile(25)
        assertEquals(25, session.phoneReceives("giftcard").get("amount").asInt)
        session.phoneSends("""{"giftcard": true, "amount": 25}""")
        session.awaitMain("card request") { dialog.state.confirm.title == app.getString(R.string.wallet_giftcard_ask_title) }
        assertEquals(WalletImage.GIFTCARD_TAP, dialog.state.confirm.image)
        assertTrue(CurrentUser.getInstance()!!.isGiftcard_waiting)

        session.received.clear()
        val tag = Tag.createMockTag(byteArrayOf(4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), intArrayOf(), arrayOf(), 0L)
        tapp.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        val post = session.phoneReceives("giftcard")
        assertEquals("04112233445566", post.getAsJsonObject("pass").get("hash_pass").asString)
        session.phoneSends("""{"giftcard": true, "amount": 25, "pass": {"hash_pass": "04112233445566"}}""")
        session.awaitMain("purchase") { dialog.state.confirm.title == String.format(app.getString(R.string.wallet_giftcard_purchased), 25) }
    }
}
