/*
 * Checks SubscriptionProduct's price maths and localized names, and Cover's localized texts, on
 * objects parsed from JSON. The language is switched with LocaleHelper.setLocale on the test
 * application.
 */
package com.lorrerio.restlibrary.model

import com.google.gson.Gson
import com.lorrerio.restlibrary.utils.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun subscriptionOfferShowsItsPriceAndSavingAndTheLocalName() {
        // 5 products of 100 coins at 10 coins a euro are worth 50; sold at 40, 20 % is saved.
        val product = Gson().fromJson(
            """{"id":"s1","name":"Caffè","type":"discount","coins_per_product":100,"quantity":5,
               "discounted_price":40,"de":{"name":"Kaffee"}}""", SubscriptionProduct::class.java)
        assertEquals(20, product.getDiscountPercent(10))
        assertEquals("40€", "${product.discounted_price}€")
        // The JSON gives no free quantity, and it reads as 0.
        assertEquals(0, product.getQuantity_free())

        LocaleHelper.setLocale(app, "de")
        assertEquals("Kaffee", product.getName(app))
        LocaleHelper.setLocale(app, "es")
        // The JSON has no es object, so the base name is returned.
        assertEquals("Caffè", product.getName(app))
    }

    @Test
    fun coverTextFollowsTheLanguageAndFallsBackToTheBase() {
        val cover = Gson().fromJson(
            """{"type":"campaign_promo","title":"Promo","description":"Solo oggi",
               "es":{"title":"Promoción"}}""", Cover::class.java)
        assertEquals(CoverType.campaign_promo, cover.type)
        // The test relies on it being the starting language, in which the base title applies.
        assertEquals("it", LocaleHelper.getLocale(app))
        assertEquals("Promo", cover.getTitle(app))
        LocaleHelper.setLocale(app, "es")
        assertEquals("Promoción", cover.getTitle(app))
        // The es object has no description, so the base one is used.
        assertEquals("Solo oggi", cover.getDescription(app))
    }
}
