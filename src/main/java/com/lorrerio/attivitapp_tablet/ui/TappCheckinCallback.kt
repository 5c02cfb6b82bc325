/*
 * Reacts to checkin events by driving the wrapped activity's panels, timers, sounds and konfetti.
 * A received receipt first resets dialogs and the right-hand state. After 400 ms it plays a coin
 * sound and a burst sized by the receipt amount. When the burst's time to live ends, mancia shows
 * the snackbars, refreshes the coins and updates the prize list. A sent prize plays a prize sound
 * and opens CardViewActivityTransition for a result, while a cancelled prize refunds its coins and
 * closes the session. View work is wrapped in runOnUiThread or posted to the activity's mHandler.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import com.lorrerio.attivitapp_tablet.CheckinCallback
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.dialogs.CardViewActivityTransition
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.view.ProgressView
import java.util.concurrent.TimeUnit
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.Rotation
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import nl.dionsegijn.konfetti.core.models.Size

/**
 * Handles the checkin events: on a receipt it plays the coin animation and updates the panels;
 * on a sent prize it opens [CardViewActivityTransition]; on a cancelled prize it gives the coins
 * back to the user and closes the session.
 */
internal class TappCheckinCallback(private val activity: TappActivity) : CheckinCallback {

    /**
     * The flip value is incremented rather than set, so every call yields a new value even when
     * the coin text is unchanged; the text animates over 2000 ms. Nothing happens when no user is
     * set.
     */
    private fun updateCoins() {
        if (activity.currUser != null) {
            activity.rightState.coinsAnimMillis = 2000L
            activity.rightState.coinsText = activity.currUser!!.coins.toString()
            activity.rightState.coinFlip = activity.rightState.coinFlip + 1
        }
    }

    /**
     * Returns at once when no user or no receipt is set; otherwise everything below runs on the
     * UI thread.
     */
    override fun onReceiptReceived(receiptResponse: ReceiptResponse?) {
        if (activity.currUser == null || receiptResponse == null) return
        activity.runOnUiThread {
            activity.prizeTaken = false
            // Re-reads the shared user so that coins and counters reflect the receipt just
            // received.
            activity.currUser = CurrentUser.getInstance()
            // Exit stays disabled while the panels are rearranged and is re-enabled once they are
            // set.
            activity.rightState.exitEnabled = false
            // dismissAllowingStateLoss does not throw if the activity has already saved its state.
            if (activity.tappUtils!!.firstVisit != null && activity.tappUtils!!.firstVisit!!.isVisible) {
                activity.tappUtils!!.firstVisit!!.dismissAllowingStateLoss()
            }
            if (activity.tappUtils!!.walletFragment != null && activity.tappUtils!!.walletFragment!!.isVisible) {
                activity.tappUtils!!.walletFragment!!.dismissAllowingStateLoss()
            }
            // A subscription receipt shows the shop's visible subscription products. Otherwise
            // subscriptions are hidden, and a user with a wallet keeps it visible but unclickable,
            // while one without has it hidden.
            if (receiptResponse.subscription_id != null) {
                activity.handleSubscription(
                    StatusManager.currentShopData.value!!
                        .getVisibleSubscriptionProducts(activity.currUser!!.subscription_products)
                )
            } else {
                activity.prizePanel.hideSubscriptions()
                if (activity.currUser?.wallet != null) {
                    activity.rightState.walletClickable = false
                } else {
                    activity.rightState.walletVisible = false
                }
                activity.rightState.giftcard = false
            }
            activity.rightState.exitEnabled = true
            // Marks the receipt as processed; onCoinsPressed reads this to stop re-arming the
            // timeout.
            activity.checked = true

            // Runs only after the konfetti burst, since it is posted with the tier's timeout.
            val mancia = Runnable {
                if (receiptResponse.subscription_id != null) {
                    // A subscription clears checked and pauses the timeout progress, while a coins
                    // receipt starts the last timeout instead.
                    activity.checked = false
                    activity.timeoutProgress?.setCurrentState(ProgressView.State.PAUSE)
                    activity.onUserInteraction()
                    activity.showSnackBarSubscription()
                } else {
                    activity.showSnackBarCoins(receiptResponse)
                    activity.startLastTimeout()
                }
                // The wallet snackbar is posted 1000 ms after the snackbar just shown.
                if (receiptResponse.wallet_amount != null) {
                    activity.mHandler.postDelayed({
                        activity.showSnackBarWallet(receiptResponse)
                    }, 1000)
                }
                updateCoins()
                activity.updateStats(true)
                // The runnable can fire after the activity is closing, so the panel is touched
                // only while it is alive.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.prizePanel.setReceiptTaken()
                    // A value of -1 means no unreachable prize. Otherwise the list scrolls one row
                    // above it: 4 scrolls to 3, and 0 stays at 0.
                    if (activity.prizePanel.firstPriceNotGettable > -1) {
                        val first = activity.prizePanel.firstPriceNotGettable
                        activity.scrollToPosition(if (first > 0) first - 1 else first)
                    }
                    activity.prizePanel.onNotifyDatasetChanged()
                }
            }

            activity.mHandler.postDelayed({
                val amount = receiptResponse.receipt_amount
                val conditions = StatusManager.currentShopData.value!!.coins_animation_conditions!!
                val player: MediaPlayer?
                val maxReward: Int
                val timeout: Int
                // The tiers are tested in order, so conditions act as ascending thresholds. With
                // [10, 20, 50, 100], an amount of 30 fails the first two tests and matches the
                // third, giving audio 2, at most 40 particles and 3000 ms.
                when {
                    amount < conditions[0] -> {
                        player = MediaPlayer.create(activity, StatusManager.currentShopData.value!!.getCoinAudio(0))
                        maxReward = 5; timeout = 3000
                    }
                    amount < conditions[1] -> {
                        player = MediaPlayer.create(activity, StatusManager.currentShopData.value!!.getCoinAudio(1))
                        maxReward = 15; timeout = 3500
                    }
                    amount < conditions[2] -> {
                        player = MediaPlayer.create(activity, StatusManager.currentShopData.value!!.getCoinAudio(2))
                        maxReward = 40; timeout = 3000
                    }
                    amount < conditions[3] -> {
                        player = MediaPlayer.create(activity, StatusManager.currentShopData.value!!.getCoinAudio(3))
                        maxReward = 80; timeout = 4000
                    }
                    amount >= conditions[3] -> {
                        player = MediaPlayer.create(activity, StatusManager.currentShopData.value!!.getCoinAudio(4))
                        maxReward = 150; timeout = 4500
                    }
                    else -> { player = null; maxReward = 0; timeout = 3000 }
                }
                player!!.setOnCompletionListener { it.release() }
                player.start()
                val coinDrawable = StatusManager.currentShopData.value!!.getCoinDrawable(activity)
                // Turns the shop's coin bitmap into the particle shape for the burst.
                val shape = Shape.DrawableShape(BitmapDrawable(activity.resources, coinDrawable), false)
                // Particles leave from anywhere along the top edge, moving downward at angle 90
                // with a spread of 180. Up to maxReward particles are emitted over one second, and
                // each lives for the tier timeout that also delays mancia.
                val PARTY = Party(
                    angle = 90,
                    spread = 180,
                    speed = 1f,
                    maxSpeed = 6f,
                    damping = 1f,
                    size = listOf(Size(96, 5f, 0.2f)),
                    colors = listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def),
                    shapes = listOf(shape),
                    timeToLive = timeout.toLong(),
                    fadeOutEnabled = false,
                    position = Position.Relative(0.0, 0.0).between(Position.Relative(1.0, 0.0)),
                    delay = 0,
                    rotation = Rotation(true, 0.4f, 0.8f, 4.0f, 0f),
                    emitter = Emitter(duration = 1, TimeUnit.SECONDS).max(maxReward)
                )
                activity.konfetti.start(PARTY)
                activity.mHandler.postDelayed(mancia, timeout.toLong())
                // On the third receipt of a user who still has to set an email, this shows the
                // email dialog and reports an interaction to the activity.
                if (activity.currUser != null && activity.currUser!!.receipts_counter == 3 && activity.currUser!!.isShould_set_email) {
                    TappUtils.getInstance().showSetEmailDialog(activity, false)
                    activity.onUserInteraction()
                }
            }, 400)
        }
    }

    /**
     * setPrizeTaken runs on the calling thread before the UI work is queued.
     */
    override fun onPrizeSent(prizePost: PrizePost?, promoPost: PromoPost?, rightRedeemed: RightRedeemed?) {
        activity.prizeTaken = true
        activity.runOnUiThread {
            val player: MediaPlayer
            // A null is_christmas counts as false and selects the regular prize sound.
            if (StatusManager.currentShopData.value!!.is_christmas != true) {
                player = MediaPlayer.create(activity, R.raw.prize_1)
            } else {
                player = MediaPlayer.create(activity, R.raw.prize_christmas)
            }
            player.setOnCompletionListener { it.release() }
            player.start()
            activity.rightState.standaloneNoCheckinTime = null
            updateCoins()
            activity.updateStats(true)
            // The product is recorded on the shared user only when a prize, not a promo or right,
            // was sent.
            if (prizePost != null) CurrentUser.getInstance()!!.setPrizeGet(prizePost.product_id)

            activity.rightState.exitEnabled = false
            activity.scrollToPosition(activity.prizePanel.firstPriceNotGettable)
            // The panel is notified at once, and its prize-taken state and refresh follow 500 ms
            // later.
            activity.prizePanel.notifyPrizeSent()
            activity.feedbackState.coins.hide()
            activity.mHandler.postDelayed({
                activity.prizePanel.setPrizeTaken()
                activity.prizePanel.onNotifyDatasetChanged()
            }, 500)
            if (activity.currUser!!.wallet != null) {
                activity.rightState.walletClickable = false
            } else {
                activity.rightState.walletVisible = false
            }
            activity.rightState.giftcard = false
            // A plain prize opens its card after 2000 ms, while a promo or a redeemed right opens
            // it immediately.
            val delay = if (promoPost == null && rightRedeemed == null) 2000 else 0
            activity.mHandler.postDelayed({
                if (!activity.isFinishing) {
                    val i = Intent(activity.mApp, CardViewActivityTransition::class.java)
                    // A shared-element transition named card_view_coins is used only when
                    // coinsCardView exists; otherwise options is null and the activity starts
                    // without it.
                    val options: Bundle? = activity.coinsCardView?.let {
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, it, "card_view_coins")
                            .toBundle()
                    }
                    i.putExtra("prize", prizePost)
                    i.putExtra("promo", promoPost)
                    i.putExtra("right", rightRedeemed?.right)
                    // Uses request code 12345, which the activity has to match when the result
                    // comes back.
                    ActivityCompat.startActivityForResult(activity, i, 12345, options)
                }
            }, delay.toLong())
        }
    }

    /**
     * The refund changes the user object before any UI work: 120 coins plus a 50-coin prize gives
     * 170, and the prizes counter drops by one.
     */
    override fun onPrizeCancelled(prizePost: PrizePost) {
        activity.prizeCancelled = true
        activity.currUser!!.coins += prizePost.prize_coins
        activity.currUser!!.prizes_counter = activity.currUser!!.prizes_counter - 1
        activity.runOnUiThread {
            activity.updateStats(true)
            activity.scrollToPosition(activity.prizePanel.firstPriceNotGettable)
            activity.prizePanel.setReceiptTaken()
            activity.prizePanel.onNotifyDatasetChanged()
            // The session ends through finishAndStuff one second after the panel refresh.
            activity.mHandler.postDelayed({ activity.finishAndStuff() }, 1000)
        }
    }

    override fun onCoinsPressed() {
        // Re-arms the SECONDS_TIMEOUT only while no receipt has been processed.
        if (!activity.checked) activity.setTimeout(TappActivity.SECONDS_TIMEOUT)
    }

    /**
     * Keeps the session open: clears the prize-taken flag and calls armTimeout with false.
     */
    override fun onStayReceipt(close: CloseTransaction) {
        activity.prizeTaken = false
        activity.armTimeout(false)
    }

    /**
     * Closes the session through the same finishAndStuff path used after a cancelled prize.
     */
    override fun onClose(close: CloseTransaction) {
        activity.finishAndStuff()
    }
}
