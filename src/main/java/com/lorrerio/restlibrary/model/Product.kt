/*
 * Models a redeemable product that is Serializable and mapped by Gson names, carrying its own
 * promo tags, audience ids and optional German and Spanish overrides. The display getters check
 * the locale from LocaleHelper, prefer a non-null translation, and otherwise fall back to the base
 * text. Eligibility checks compare the product's tags and ids with a CurrentUser. The image_url
 * getter turns relative paths into absolute URLs on first read.
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.lorrerio.restlibrary.utils.LocaleHelper
import java.io.Serializable

/**
 *
 * @param coins the number of coins to redeem this product
 * @param image_url the optional url of the product image
 * @param name the name of the product. The "{{FNAME}}" template can be used to display the current user first name
 */
class Product(
    val coins: Int,
    image_url: String?,
    private val name: String,
    visible: Boolean,
    initialPromo: String?
) : Serializable {
    var id: String? = null
    /**
     * Read-only outside the class, and no code here assigns it.
     */
    var prize_limit: PrizeLimit? = null
        private set
    private var subtitle: String? = null
    // Promo tags; "campaign" marks campaign products
    private var promos: MutableList<String>? = null
    private var audience_list_ids: List<String>? = null

    /**
     * These are per-locale overrides; a null object or a null field inside it falls back to the
     * base name or subtitle.
     */
    private var de: Translations? = null
    private var es: Translations? = null

    constructor(coins: Int, image_url: String?, name: String) : this(coins, image_url, name, true, null)

    /**
     * Visibility flag, serialized as "visible".
     */
    @SerializedName("visible")
    val isVisible: Boolean = visible

    /**
     * Optional image of the product.
     * If the url does not start with "http", it is prefixed with the products base url and stored.
     */
    var image_url = image_url
        get() {
            val url = field
            // Only relative paths are rewritten, e.g. "shoe.png" becomes the products URL ending
            // in /shoe.png. The result is stored back and starts with "http", so later reads
            // return it unchanged.
            if (url != null && !url.startsWith("http")) {
                field = "https://s3.amazonaws.com/example-api/products/$url"
            }
            return field
        }

    init {
        // Without a promo the list stays null, not empty, so getPromo returns null.
        if (initialPromo != null) {
            promos = mutableListOf(initialPromo)
        }
    }

    /** Raw audience list ids. */
    fun getAudience_list_ids(): List<String>? = audience_list_ids

    /** Raw promo tags (may include "campaign"). */
    fun getPromo(): List<String>? = promos

    /**
     * True if the product is redeemable for its audience lists
     */
    fun isAvailableFor(user: CurrentUser?): Boolean =
        AudienceLists.isEligible(audience_list_ids, user?.member_audience_list_ids)

    /**
     * True if the product is a redeemable campaign promo for this user.
     */
    fun isUserCampaignPromo(user: CurrentUser): Boolean {
        // All three must hold: the product has the tag, the user has it, and the user's
        // campaign_promo_ids contains this id. A null list on either side counts as false.
        val hasCampaignTag = promos?.contains("campaign") == true
        val userHasCampaign = user.promos?.contains("campaign") == true
        val inExplicitList = user.campaign_promo_ids?.contains(id) == true
        return hasCampaignTag && userHasCampaign && inExplicitList
    }

    /**
     * The German check runs before the Spanish one. A translated name is returned as is, without
     * the {{FNAME}} substitution.
     */
    fun getName(context: Context): String? {
        if (LocaleHelper.getLocale(context) == "de") {
            val translated = de?.name
            if (translated != null) return translated
        }
        if (LocaleHelper.getLocale(context) == "es") {
            val translated = es?.name
            if (translated != null) return translated
        }
        // If there is no current user, the raw name is returned with the placeholder intact.
        val currentUser = CurrentUser.getInstance()
        return if (currentUser != null) {
            // The braces are escaped for the regex, e.g. "Gift for {{FNAME}}" with first_name
            // "Sam" gives "Gift for Sam". A null first_name just removes the placeholder.
            name.replace("\\{\\{FNAME\\}\\}".toRegex(), currentUser.first_name ?: "")
        } else name
    }

    /**
     * Uses the same locale fallback as getName but with no template step, and returns null when
     * neither a translation nor a base subtitle exists.
     */
    fun getSubtitle(context: Context): String? {
        if (LocaleHelper.getLocale(context) == "de") {
            val translated = de?.subtitle
            if (translated != null) return translated
        }
        if (LocaleHelper.getLocale(context) == "es") {
            val translated = es?.subtitle
            if (translated != null) return translated
        }
        return subtitle
    }

    private class Translations(
        val name: String?,
        val subtitle: String?
    ) : Serializable
}
