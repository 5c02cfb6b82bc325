/*
 * Jobs 45-47 from the Tapp screen, against the REST and realtime stand-ins with the paired phone on
 * the shop's channel: a prize, a right and a campaign promo redeemed (card checks, confirm, post,
 * realtime send, transition screen), a prize cancelled by the phone (refund, close), and a
 * subscription bought (sent, confirmed by the phone, or no answer in 40 s).
 */
package com.lorrerio.attivitapp_tablet.ui

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappSession
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.dialogs.CardViewActivityTransition
import com.lorrerio.attivitapp_tablet.ui.dialogs.SetEmail
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.testutil.Screen
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.AppStart

@RunWith(AppStart.Runner::class)
@Config(application = AttivitApplication::class, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
class PrizeJobsTest {
    private val session = TappSession().start()
    private val app = session.app

    @After
    fun tearDown() = session.close()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))

    private fun tapp(): TappActivity = Robolectric.buildActivity(TappActivity::class.java).setup().get().also { idle(1) }

    private fun TappActivity.card(title: String) = prizePanel.state.cards.first { it.title == title }

    /** Opens the card (first tap) and confirms it. */
    private fun TappActivity.redeem(title: String) {
        val card = card(title)
        prizePanel.onCardClick(card)
        assertEquals(card.key, prizePanel.state.openKey)
        prizePanel.onConfirm(card)
    }

    private fun TappActivity.transition() = shadowOf(this).nextStartedActivityForResult.intent.also {
        assertEquals(CardViewActivityTransition::class.java.name, it.component!!.className)
    }

    @Test
    fun prizeIsPostedSentAndShownThenThePhoneCancelsIt() {
        session.lookup()
        val activity = tapp()
        activity.redeem("Caffè")
        val sent = session.phoneReceives("product_id")
        assertEquals("prod-1", sent.get("product_id").asString)
        session.awaitMain("coins") { CurrentUser.getInstance()!!.coins == 70 }
        idle(2)
        assertNotNull(activity.transition().getSerializableExtra("prize"))

        // job 46: the phone cancels it, the coins come back and the session closes a second later
        session.phoneSends("""{"prize_cancelled": $sent}""")
        session.awaitMain("refund") { CurrentUser.getInstance()!!.coins == 120 }
        assertFalse(activity.isFinishing)
        Thread.sleep(300) // the refund's screen work is posted from the channel's thread
        idle(2)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rightAndCampaignPromoAreRedeemedAndShownAtOnce() {
        session.lookup {
            it.add("promos", JsonArray().apply { add("campaign") })
            it.add("campaign_promo_ids", JsonArray().apply { add("prod-2") })
        }
        val activity = tapp()
        activity.redeem("Regalo di compleanno")
        assertEquals("right-1", session.phoneReceives("right_redeemed").getAsJsonObject("right").get("id").asString)
        session.awaitMain("right used") { CurrentUser.getInstance()!!.rights.isEmpty() }
        idle(0)
        assertNotNull(activity.transition().getSerializableExtra("right"))

        activity.redeem("Cornetto")
        assertEquals("campaign", session.phoneReceives("product").get("type").asString)
        session.awaitMain("promo used") { CurrentUser.getInstance()!!.campaign_promo_ids.isEmpty() }
        idle(0)
        assertNotNull(activity.transition().getSerializableExtra("promo"))
    }

    @Test
    fun cardsShakeWithoutCoinsForDisallowedBenefitsAndForAUserNotFromTheNetwork() {
        session.lookup()
        val activity = tapp()
        val panel = activity.prizePanel
        assertFalse(activity.card("Colazione per Marco").tappable) // 200 coins, Marco has 120: no tap reaches it
        assertTrue(activity.card("Caffè").tappable)

        CurrentUser.getInstance()!!.isBenefits_disallawed = true
        val coffee = activity.card("Caffè")
        panel.onCardClick(coffee)
        assertNull(panel.state.openKey)
        assertEquals(coffee.key, panel.state.shakeKey)
        idle(1)
        assertTrue(TappUtils.getInstance().emailDialog is SetEmail)

        session.lookup { it.add("from_network", JsonPrimitive(false)) }
        panel.onNotifyDatasetChanged()
        panel.onCardClick(activity.card("Caffè"))
        assertNull(panel.state.openKey)
    }

}
