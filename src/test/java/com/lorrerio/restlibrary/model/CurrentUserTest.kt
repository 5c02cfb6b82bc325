/*
 * Exercises CurrentUser's rules on objects parsed from JSON with Gson: prize eligibility, campaign
 * promos matched against the current shop, wallet create-or-update, subscription counting and the
 * copy into the singleton. clear runs after each test, because CurrentUser.copy and
 * StatusManager.updateCurrentShop write shared state that later tests would otherwise read.
 */
package com.lorrerio.restlibrary.model

import com.google.gson.Gson
import com.lorrerio.restlibrary.communications.StatusManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrentUserTest {

    // users and products arrive as JSON, as the server and the paired device send them
    private fun user(json: String): CurrentUser = Gson().fromJson(json, CurrentUser::class.java)
    private fun product(json: String): Product = Gson().fromJson(json, Product::class.java)

    @After
    fun clear() {
        CurrentUser.setNull()
        StatusManager.updateCurrentShop(null)
    }

    @Test
    fun limitedPrizeIsRefusedOnceGot() {
        val u = user("""{"id":"u1","first_name":"Ada","coins":500,"prizes_get":["p1"]}""")
        val free = product("""{"id":"p0","name":"Tea","coins":10,"visible":true}""")
        // An empty prize_limit object is enough to make a product limited, and p1 is already in
        // prizes_get.
        val limitedGot = product("""{"id":"p1","name":"Cake","coins":50,"visible":true,"prize_limit":{}}""")
        val limited = product("""{"id":"p2","name":"Cup","coins":80,"visible":true,"prize_limit":{}}""")

        assertTrue(u.canGetPrize(free))
        assertFalse(u.canGetPrize(limitedGot))
        assertTrue(u.canGetPrize(limited))
        u.setPrizeGet("p2")
        assertFalse(u.canGetPrize(limited))
        // Getting p0 leaves it allowed, because only products with a prize_limit are refused once
        // got.
        u.setPrizeGet("p0")
        assertTrue(u.canGetPrize(free))
    }

    @Test
    fun campaignPromosAreTheShopsVisibleProductsGivenToTheUser() {
        val promo = ""","coins":0,"promos":["campaign"]"""
        StatusManager.updateCurrentShop(Gson().fromJson("""{"id":"s1","devices":[],"products":[
            {"id":"c1","name":"A","visible":true$promo},{"id":"c2","name":"B","visible":true$promo},
            {"id":"c3","name":"C","visible":false$promo},{"id":"p4","name":"D","visible":true,"coins":5}]}""",
            CurrentShop::class.java))
        val u = user("""{"id":"u1","first_name":"Ada","promos":["campaign"],"campaign_promo_ids":["c1","c3","p4"],
            "campaign_promos_expire_at":{"c1":"2027-03-01T10:00:00.000Z"}}""")

        // Only c1 qualifies: c2 is not in the user's ids, c3 is not visible, and p4 lacks the
        // campaign promo.
        assertEquals(listOf("c1"), u.campaignPromosForTablet.map { it.id })
        assertEquals("2027-03-01T10:00:00.000Z", u.campaignExpireAt("c1"))
        // An id with no entry in the expiry map gives null.
        assertNull(u.campaignExpireAt("c2"))
        u.removeCampaign_promo_id("c1")
        assertTrue(u.campaignPromosForTablet.isEmpty())
    }

    @Test
    fun walletIsCreatedOrUpdatedKeepingItsState() {
        val noWallet = user("""{"id":"u1","first_name":"Ada"}""")
        noWallet.addNewOrUpdateWallet(12.5, "2027-01-31T00:00:00.000Z")
        assertEquals(12.5, noWallet.wallet.current_balance, 0.0)
        assertEquals("2027-01-31T00:00:00.000Z", noWallet.wallet.expire_at)

        val disabled = user("""{"id":"u2","first_name":"Bo","wallet":{"current_balance":3.0,"expire_at":null,
            "temporary_disabled":true,"gitcard_created_by":{"id":"u9","first_name":"Cy"}}}""")
        // An existing wallet takes the new balance and expiry but keeps its disabled flag and its
        // creator.
        disabled.addNewOrUpdateWallet(20.0, "2027-02-01T00:00:00.000Z")
        assertEquals(20.0, disabled.wallet.current_balance, 0.0)
        assertTrue(disabled.wallet.temporary_disabled)
        assertEquals("Cy", disabled.wallet.gitcard_created_by!!.first_name)
    }

    @Test
    fun subscriptionIsFoundUsedUpAndBoughtAgain() {
        val u = user("""{"id":"u1","first_name":"Ada","subscription_products":[{"subscription_id":"s1","quantity_get":1}]}""")
        val s1 = Gson().fromJson("""{"id":"s1","quantity":3}""", SubscriptionProduct::class.java)
        val s2 = Gson().fromJson("""{"id":"s2","quantity":2}""", SubscriptionProduct::class.java)
        // The lookup matches the held subscription_id against the product's id, and s2 is not
        // held.
        assertNull(u.getSubscription_product(s2))

        val held = u.getSubscription_product(s1)
        held.addQuantity(s1.quantity)
        assertFalse(held.isCompletedNow)
        held.addQuantity(s1.quantity)
        // Trace: quantity_get starts at 1. The first addQuantity makes it 2 of 3, and the second
        // makes it 3 of 3 and completes it.
        assertTrue(held.isCompletedNow)
        assertEquals(3, held.quantity_get)

        u.addNewSubscription_products("s1")
        // Buying a held subscription again resets that same object to zero rather than adding a
        // second entry, while a new id is appended.
        assertSame(held, u.getSubscription_product(s1))
        assertEquals(0, held.quantity_get)
        assertFalse(held.isCompletedNow)
        u.addNewSubscription_products("s2")
        assertNotNull(u.getSubscription_product(s2))
        assertEquals(2, u.subscription_products.size)
    }

    @Test
    fun copyLeavesTheGivenUserAlone() {
        val received = user("""{"id":"u1","first_name":"Ada","campaign_promo_ids":["p1","p2"],
            "rights":[{"id":"r1","key":"birthday"}],"from_network":true}""")
        CurrentUser.copy(received)
        val current = CurrentUser.getInstance()
        // The singleton is a separate object that keeps the received fields, such as from_network.
        assertTrue(current !== received && current.isFrom_network)

        current.removeCampaign_promo_id("p1")
        current.removeRight("r1")
        assertEquals(listOf("p2"), current.campaign_promo_ids)
        assertTrue(current.rights.isEmpty())
        // Removals on the copy leave the received user's lists untouched, so the two users share
        // no list.
        assertEquals(listOf("p1", "p2"), received.campaign_promo_ids)
        assertEquals(1, received.rights.size)
    }
}
