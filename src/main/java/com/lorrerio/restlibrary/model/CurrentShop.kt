/*
 * Holds the authenticated shop's configuration, which is parsed into this class by Gson (via the
 * @SerializedName fields) and published through StatusManager.currentShopData. The companion's
 * copy builds the live instance from a sign-in or refresh Token, stores the credentials and weekly
 * hours in default SharedPreferences, and starts loading the themed images before publishing the
 * shop. Instance methods answer per-device questions by matching devices against CurrentDevice's
 * device_id, and per-user questions through CurrentUser. Localized getters pick the de or es
 * Translations from LocaleHelper's locale. writeToParcel and Creator must read and write fields in
 * exactly the same order. The top-level helpers at the end cache the shop's graphics process-wide
 * and fetch (through Coil), resize and tile them.
 */
package com.lorrerio.restlibrary.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Parcel
import android.os.Parcelable
import androidx.preference.PreferenceManager
import coil3.Image
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.target.Target
import coil3.toBitmap
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.utils.LocaleHelper
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import kotlinx.parcelize.parcelableCreator

data class CurrentShop(
    val devices: List<FixedDevice>,
    val terms_url: String?,
    var products: List<Product>?,
    val open_at: Map<String, List<ShopTimeTablesDay?>?>,
    var token: String?,
    var refresh_token: String?,
    var nfc_byte_lengths: List<Int?>,
    @SerializedName("standalone_receipt_value") val standalone_receipt_value: Float?,
    val support_user: User?,
    val tablet_name: String?,
    val is_dialog_birthday: Boolean?,
    val is_birthday_onsignup: Boolean?,
    var is_christmas: Boolean?,
    var is_fun: Boolean?,
    val registered_office_city: String?,
    val registered_office_address: String?,
    val privacy_policy_url: String,
    val wallet_terms_url: String,
    val has_subscription: Boolean,
    var subscription_products: List<SubscriptionProduct>?,
    val boosters: List<Booster>?,
    val devices_turn_off_at: Int?,
    val languages: List<String?>?,
    val de: Translations?,
    val es: Translations?,
    var tablet_covers: List<Cover>?,
    val wallet: Wallet?,
    val qrcode_only: Boolean?,
    val without_nfc: Boolean?,
    val is_rch: Boolean?,
    var user_giftcard: WalletUser?,
    var tapp_timeout_after_receipt: Long?,

    override val id: String,
    override val name: String,
    override val images: ShopImages?,
    override val path_name: String,
    override val address: String,
    override val city: String,

    @SerializedName("package") val shop_package: ShopPackage? = null
) : Shop(), Parcelable {
    // the value we assign if we can't find an already setted coins per euro
    val coins_per_euro: Int
        get() = if (shop_package != null) {
            // shop_package is a val, so the null check lets Kotlin smart-cast it here without !!.
            shop_package.coins_per_euro
        } else 10
    /**
     * Pay-first is off whenever the shop has no package.
     */
    val isPayFirstEnabled: Boolean
        get() = if (shop_package != null) {
            shop_package.isPayFirstEnabled()
        } else false
    /**
     * Without a package the countdown falls back to 10 seconds.
     */
    val payFirstCountdownSeconds: Int
        get() = if (shop_package != null) {
            shop_package.getPayFirstCountdownSeconds()
        } else 10

    /**
     * The getter trusts the stored list only when it has more than three entries; a null, empty or
     * short list (for example [5, 15]) yields a new default list [5, 15, 50, 100] on every call.
     * The private setter means only reflection-based parsing can fill it.
     */
    var coins_animation_conditions: List<Int>? = null
        get() {
            if (field != null && field!!.size > 3) {
                return field
            }
            return mutableListOf(5, 15, 50, 100)
        }
        private set

    /**
     * A theme whose primaryColor is null is reported as no theme at all, so callers never see a
     * half-filled theme. This also turns off the theme coin image in getCoinDrawable.
     */
    var custom_theme: CustomTheme? = null
        get() {
            if (field != null && field!!.primaryColor == null) {
                return null
            }
            return field
        }
        private set

    /**
     * Filled only by setAuthenticated, from the JWT claim that copy reads. It is not written to
     * the parcel, so it is null after the shop crosses a Parcel.
     */
    var ablyToken: String? = null

    /**
     * Stores the credentials and the shop id in SharedPreferences, mirrors them on this instance,
     * and ends by calling StatusManager.isAuthenticated. Any call that omits ablyToken clears the
     * stored Ably token.
     */
    fun setAuthenticated(
        context: Application,
        token: String?,
        refresh_token: String?,
        postPing: Boolean,
        ablyToken: String? = null
    ) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
        preferences.putString("token", token)
        preferences.putString("refresh_token", refresh_token)
        preferences.putString("id", id)
        // apply() commits to disk asynchronously, but the in-memory preference values change at
        // once, so readers in the same process see the new tokens immediately.
        preferences.apply()
        this.token = token
        this.refresh_token = refresh_token
        this.ablyToken = ablyToken

        // Only a non-blank token clears RestClient's lost-authentication state. A null or blank
        // token is still saved, but that state stays as it was.
        if (token != null && !token.isBlank()) {
            RestClient.resetAuthenticationLostState()
        }

        // The ping runs after the fields are set so that it goes out with the new token.
        // setCurrentCovers reads images with !!, so this path needs a shop with images.
        if (postPing) {
            //dopo aver settato il token della shop, ripotiamo un altro ping
            RestClient.getInstance().postPing(true)
            setCurrentCovers(context)
        }
        StatusManager.isAuthenticated(context);
    }

    /**
     * The de and es translations win only when that translation and its tablet_name exist. Any
     * other locale, or a missing translation, falls back to the base tablet_name.
     */
    fun getTablet_name(context: Context?): String? {
        if (LocaleHelper.getLocale(context) == "de") {
            if (de != null && de.tablet_name != null) {
                return de.tablet_name
            }
        }
        if (LocaleHelper.getLocale(context) == "es") {
            if (es != null && es.tablet_name != null) {
                return es.tablet_name
            }
        }

        return tablet_name
    }

    /**
     * Returns paired_device from the first entry whose device_id equals this device's id. It
     * returns null both when no entry matches and when the match has no pairing.
     */
    val pairedDevice: String? get() {
        for (d in devices) {
            if (d.device_id == CurrentDevice.getInstance().device_id) {
                return d.paired_device
            }
        }
        return null
    }

    /**
     * Recomputed on each access by a linear scan, so it always reflects CurrentDevice's current
     * id.
     */
    private val currentFixedDevice: FixedDevice?
        get() {
            for (d in devices) {
                if (d.device_id == CurrentDevice.getInstance().device_id) {
                    return d
                }
            }
            return null
        }

    /**
     * Requires a matching device entry with is_standalone exactly true. A null flag or no entry
     * gives false.
     */
    val isStandaloneDevice: Boolean get() {
        val d = currentFixedDevice
        if (d != null) {
            return d.is_standalone == true
        }

        return false
    }

    fun isStandaloneTablet(): Boolean {
        return isStandaloneDevice && (CurrentDevice.getInstance().device_type == "tablet")
    }

    /**
     * Unlike the opt-in check below, this is true unless the flag is explicitly false. So a
     * missing device entry, or a null flag, counts as enabled.
     */
    val isStandaloneCheckinEnabled: Boolean get() {
        val d = currentFixedDevice
        return d?.is_standalone_checkin != false
    }

    /**
     * Here only an explicit true counts, so a null flag returns false even though
     * isStandaloneCheckinEnabled returns true for it.
     */
    fun isStandaloneCheckinOptIn(): Boolean {
        val d = currentFixedDevice
        if (d != null) {
            return d.is_standalone_checkin == true
        }

        return false
    }

    val standaloneCheckinCoins: Int get() {
        // toInt truncates toward zero: 12.9 gives 12 coins, and null gives 0.
        return (standalone_receipt_value ?: 0f).toInt()
    }

    /**
     * Divides by a fixed 10.0, not coins_per_euro. For example 25 gives 2.5. Null, zero or
     * negative values make the quotient non-positive, and the method then returns 1.0.
     */
    val standaloneCheckinEuro: Double get() {
        val standaloneCheckinEuro = (standalone_receipt_value ?: 0f)/10.0
        if (standaloneCheckinEuro <= 0) {
            return 1.0
        }
        return standaloneCheckinEuro
    }

    /**
     * Gives "off" when this device has no entry or its entry has no mode, so it never actually
     * returns null.
     */
    fun getBatteryProtectionMode(): String? {
        for (d in devices) {
            if (d.device_id == CurrentDevice.getInstance().device_id) {
                return d.battery_protection_mode ?: "off"
            }
        }
        return "off"
    }

    /**
     * Only German has a localized privacy URL. Every other locale gets privacy_policy_url.
     */
    fun getPrivacyUrl(context: Context?): String? {
        if (LocaleHelper.getLocale(context) == "de") {
            if (de != null && de.privacy_policy_url != null) {
                return de.privacy_policy_url
            }
        }
        return privacy_policy_url
    }

    /**
     * The broadcast is limited to this app's package with setPackage, so only its own receivers
     * learn that the covers changed.
     */
    fun setTablet_covers(context: Context, tc: List<Cover>) {
        this.tablet_covers = tc
        val intent = Intent("ACTION_TABLET_COVER_UPDATED")
        intent.setPackage(context.packageName);
        context.sendBroadcast(intent)
    }

    /**
     * Stores the cover count under "coversLenght" and each URL under "covers" followed by its
     * index. For example, three covers write covers0, covers1 and covers2. Keys left over from an
     * earlier, longer list are not removed, so readers must stop at the stored count.
     */
    fun setCurrentCovers(context: Context) {
        val imgSrcs = this.images!!.cover
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt("coversLenght", imgSrcs.size)
        for (i in imgSrcs.indices) {
            editor.putString("covers" + i, imgSrcs.get(i))
        }
        editor.apply()
    }

    /**
     * Only today's list of time slots is consulted. A slot counts as open when the current time of
     * day lies strictly between its start and end, so the exact start or end minute reads as
     * closed.
     */
    fun isShopOpenedNow(): Boolean {
        val openAt = HashMap<String?, MutableList<ShopTimeTablesDay?>?>()

        val calendar = Calendar.getInstance()
        // Calendar numbers Sunday 1 through Saturday 7. Subtracting 2 gives Monday 0 up to
        // Saturday 5, and Sunday's -1 is moved to 6, so the open_at keys run "0" to "6" starting
        // from Monday.
        var dayOfWeek = calendar[Calendar.DAY_OF_WEEK] - 2
        if (dayOfWeek == -1) {
            dayOfWeek = 6
        }

        val open_at = open_at.get(dayOfWeek.toString())
            ?: // the shop is never open
            return false

        for (i in open_at.indices) {
            //to avoid crashes for null values
            val day = open_at.get(i)
            val start = day?.start
            val end = day?.end

            // Skips slots whose times are missing or hold the literal text "null", rather than
            // letting the parser throw on them.
            if (start == null || start == "null" || end == null || end == "null") {
                continue
            }

            try {
                val s = start
                val e = end

                // A bare "HH:mm" pattern parses to that time on 1 January 1970 in the default time
                // zone. A new formatter is made for each parse because SimpleDateFormat is not
                // thread-safe.
                val startD = SimpleDateFormat("HH:mm").parse(s)
                val cal_start = Calendar.getInstance()
                cal_start.time = startD

                val endD = SimpleDateFormat("HH:mm").parse(e)
                val cal_end = Calendar.getInstance()
                cal_end.time = endD

                // Moves the current time of day onto the same 1 January 1970 date, so that only
                // the times are compared.
                val now = Calendar.getInstance()
                now[Calendar.DAY_OF_MONTH] = 1
                now[Calendar.MONTH] = 0
                now[Calendar.YEAR] = 1970
                //check if both start and end are today, or midnight change day
                if (cal_start.time.after(cal_end.time)) {
                    if (now.time.before(cal_start.time)) {
                        now[Calendar.DAY_OF_MONTH] = 2
                    }
                    cal_end[Calendar.DAY_OF_MONTH] = 2
                }

                if (now.time.after(cal_start.time) && now.time.before(cal_end.time)) {
                    return true
                }
            } catch (e: ParseException) {
                // An unparseable slot is logged and skipped, so the other slots of the day are
                // still checked.
                e.printStackTrace()
            }
        }
        //no time slot of today contains the current time
        return false
    }

    // the visible products only
    var shop_prizes: List<Product>?
        get() {
            // Returns a fresh filtered copy on each read, so removing invisible items never
            // changes products itself.
            if (products == null) {
                return null
            }
            val list: MutableList<Product> = ArrayList<Product>(products!!)
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                if (!iterator.next().isVisible) {
                    iterator.remove()
                }
            }
            return list
        }
        set(shop_prizes) {
            // The setter replaces products wholesale, invisible items included. Reading
            // shop_prizes right after setting it can therefore return fewer items than were set.
            products = shop_prizes
        }


    /**
     * A linear search by id. It returns null when the list is null or no product has that id,
     * including when subscription_id is null.
     */
    fun getSubscription_product(subscription_id: String?): SubscriptionProduct? {
        if (subscription_products != null) {
            for (s in subscription_products!!) {
                if (s.getId() == subscription_id) {
                    return s
                }
            }
        }
        return null
    }

    //return the boosters the given user is eligible for
    fun eligibleBoosters(user: CurrentUser?): List<Booster> {
        // Eligibility is decided entirely by each Booster's isAvailableFor, which also receives a
        // null user.
        if (boosters != null) {
            return boosters
                .filter { booster -> booster.isAvailableFor(user) }
        }
        return emptyList()
    }

    //return the eligible boosters that are active
    fun activeBoosters(user: CurrentUser?): List<Booster> {
        // Adds the isActive filter on top of eligibility. The returned list is a new copy on each
        // call.
        return eligibleBoosters(user)
            .filter { booster -> booster.isActive() }
            .toMutableList()
    }

    //return the eligible boosters that are checked
    fun enabledBoosters(user: CurrentUser?): List<Booster> {
        // Only is_checked == true counts, so a cleared (null) or false flag is excluded.
        return eligibleBoosters(user)
            .filter { booster -> booster.is_checked == true }
            .toMutableList()
    }

    /**
     * Always evaluated against whichever CurrentUser singleton is current at the moment of access.
     */
    private val eligibleBoosters: List<Booster>
        get() = eligibleBoosters(CurrentUser.getInstance())

    val activeBoosters: List<Booster>
        get() = activeBoosters(CurrentUser.getInstance())

    fun getEnabledBoosters(): List<Booster> {
        return enabledBoosters(CurrentUser.getInstance());
    }

    /**
     * True when at least one eligible booster is active. An empty or null booster list gives
     * false.
     */
    fun hasBoosters(): Boolean {
        return eligibleBoosters
            .any { booster -> booster.isActive() }
    }

    fun hasDefaultEnabledBoosters(): Boolean {
        return eligibleBoosters
            .any { booster -> booster.isActive() && booster.default_enabled == true}
    }
    /**
     * Unlike the two checks above, this ignores isActive and only looks at the checked flag.
     */
    fun hasEnabledBoosters(): Boolean {
        return eligibleBoosters
            .any { booster -> booster.is_checked == true }
    }

    /**
     * Sets every booster's is_checked to null, so that enabledBoosters and hasEnabledBoosters
     * report none until boosters are checked again.
     */
    fun resetDefaultBoosters() {
        if (boosters != null) {
            for (s in boosters) {
                s.is_checked = null
            }
        }
    }

    /**
     * Products are added once for each matching user entry. If a user holds two entries with the
     * same subscription id, that product appears twice in the result.
     */
    fun getMatchingSubscription_products(userSubProds: List<CurrentUser.SubscriptionProductUser>): List<SubscriptionProduct> {
        val list: MutableList<SubscriptionProduct> = ArrayList<SubscriptionProduct>()
        if (subscription_products != null) {
            for (s in subscription_products!!) {
                for (u in userSubProds) {
                    if (s.getId() == u.getSubscription_id()) {
                        list.add(s)
                    }
                }
            }
        }
        return list
    }

    /**
     * Returns the cached bitmap once it exists. Otherwise it starts loading the fun-tablet coin,
     * or the custom theme's coin image, and this call returns the bundled coin resource. The fun
     * image takes priority over the theme.
     */
    fun getCoinDrawable(context: Context): Bitmap {
        if (coin_bitmap != null) {
            return coin_bitmap!!
        }

        var coin_img_url: String? = null

        if (is_fun == true) {
            coin_img_url = "https://assets.example/fun_tablet/coin.png"
        } else if (custom_theme != null) {
            coin_img_url = custom_theme!!.coin_image_url
        }

        if (coin_img_url != null) {
            // The callback only fills the cache, so the remote image appears from the next call
            // onward.
            preloadRemoteBitmap(context, coin_img_url) { bitmap -> coin_bitmap = bitmap }
        }

        return BitmapFactory.decodeResource(context.resources, R.drawable.coin)
    }

    /**
     * Returns the cached bitmap once it exists. Otherwise, in fun mode only, it starts loading the
     * remote image and this call returns the bundled stat_unipoint resource.
     */
    fun getUnipointDrawable(context: Context): Bitmap {
        if (statunipoint_bitmap != null) {
            return statunipoint_bitmap!!
        }

        if ((is_fun == true)) {
            preloadRemoteBitmap(context, "https://assets.example/fun_tablet/stat_unipoint.png") { bitmap ->
                statunipoint_bitmap = bitmap
            }
        }

        return BitmapFactory.decodeResource(context.resources, R.drawable.stat_unipoint)
    }

    /**
     * Uses the same cache-or-bundled-resource pattern as getUnipointDrawable, backed by its own
     * cached bitmap.
     */
    fun getReceiptsCounterDrawable(context: Context): Bitmap {
        if (statcheckin_bitmap != null) {
            return statcheckin_bitmap!!
        }

        if ((is_fun == true)) {
            preloadRemoteBitmap(context, "https://assets.example/fun_tablet/stat_checkin.png") { bitmap ->
                statcheckin_bitmap = bitmap
            }
        }
        return BitmapFactory.decodeResource(context.resources, R.drawable.stat_checkin)
    }

    /**
     * Uses the same cache-or-bundled-resource pattern, backed by the prize counter's cached
     * bitmap.
     */
    fun getPrizeCounterDrawable(context: Context): Bitmap {
        if (statprize_bitmap != null) {
            return statprize_bitmap!!
        }

        if ((is_fun == true)) {
            preloadRemoteBitmap(context, "https://assets.example/fun_tablet/stat_prize.png") { bitmap ->
                statprize_bitmap = bitmap
            }
        }
        return BitmapFactory.decodeResource(context.resources, R.drawable.stat_prize)
    }

    /**
     * Uses the same pattern, except that the downloaded image passes through scaledLikeResource
     * with the cover_prize resource before it is cached.
     */
    fun getCoverPrizeDrawable(context: Context): Bitmap {
        if (cover_prize_bitmap != null) {
            return cover_prize_bitmap!!
        }

        if ((is_fun == true)) {
            preloadRemoteBitmap(context, "https://assets.example/fun_tablet/cover_prize.png") { bitmap ->
                cover_prize_bitmap = scaledLikeResource(context, R.drawable.cover_prize, bitmap)
            }
        }

        return BitmapFactory.decodeResource(context.resources, R.drawable.cover_prize)
    }

    /**
     * Indexes 0 to 4 choose among five sounds, with Christmas variants when is_christmas is true.
     * Any other index gets the plain coin_1 sound, even at Christmas.
     */
    fun getCoinAudio(coinSoundIndex: Int): Int {
        when (coinSoundIndex) {
            0 -> return if (is_christmas == true) R.raw.coin_1_christmas else R.raw.coin_1
            1 -> return if (is_christmas == true) R.raw.coin_2_christmas else R.raw.coin_2
            2 -> return if (is_christmas == true) R.raw.coin_3_christmas else R.raw.coin_3
            3 -> return if (is_christmas == true) R.raw.coin_4_christmas else R.raw.coin_4
            4 -> return if (is_christmas == true) R.raw.coin_5_christmas else R.raw.coin_5
        }
        return R.raw.coin_1
    }

    /**
     * Unlike the other image getters, this has no bundled fallback. It returns null outside fun
     * mode and on the calls made before the pattern has been cached, and once the pattern is
     * cached it wraps it through generateBitmap on every call.
     */
    fun getPrizePattern(context: Context): BitmapDrawable? {
        if ((is_fun == true)) {
            if (prize_pattern != null) {
                return generateBitmap(context, prize_pattern!!)
            } else {
                preloadRemoteBitmap(context, "https://assets.example/fun_tablet/prize_pattern.png") { bitmap ->
                    prize_pattern = bitmap
                }
            }
        }
        return null
    }

    /**
     * Lists the visible products plus any hidden ones the user holds an unfinished subscription
     * to, then moves the user's subscribed products to the front.
     */
    fun getVisibleSubscriptionProducts(usersSubscriptions: List<CurrentUser.SubscriptionProductUser>?): List<SubscriptionProduct> {
        val products: MutableList<SubscriptionProduct> = ArrayList<SubscriptionProduct>()
        if (subscription_products != null) {
            for (s in subscription_products!!) {
                var includes_subscription = s.isVisible()
                // A hidden product is still shown while one of the user's entries for it is not
                // completed now. A hidden product whose subscriptions are all completed is left
                // out.
                if (!includes_subscription && usersSubscriptions != null) {
                    for (u in usersSubscriptions) {
                        if (u.getSubscription_id() == s.getId() && !u.isCompletedNow()) {
                            includes_subscription = true
                            break
                        }
                    }
                }

                if (includes_subscription) {
                    products.add(s)
                }
            }
        }

        if (usersSubscriptions != null) {
            // Built from all of the user's subscriptions, completed ones included, so a completed
            // subscription still pulls its visible product to the front.
            val usersSubscriptionIDs =
                usersSubscriptions.map(CurrentUser.SubscriptionProductUser::getSubscription_id)
            // Collections.sort is stable, so products keep their server order within the
            // subscribed and not-subscribed groups.
            Collections.sort(products, object : Comparator<SubscriptionProduct> {
                override fun compare(first: SubscriptionProduct, second: SubscriptionProduct): Int {
                    // the products the user is subscribed to come first
                    val firstSubscribed = usersSubscriptionIDs.contains(first.getId())
                    val secondSubscribed = usersSubscriptionIDs.contains(second.getId())
                    // The arguments are reversed so that true sorts first. With first subscribed
                    // and second not, false.compareTo(true) gives -1 and first stays ahead.
                    return secondSubscribed.compareTo(firstSubscribed)
                }
            })
        }

        return products
    }

    /**
     * German always gets the fixed German document, even when the shop sets terms_url. Other
     * locales use terms_url when present, and otherwise the default document.
     */
    fun getTerms_url(context: Context?): String {
        if (LocaleHelper.getLocale(context) == "de") {
            return "https://assets.example/docs/terms_and_conditions_de.html"
        }

        if (terms_url != null) {
            return terms_url
        }
        return "https://assets.example/docs/terms_and_conditions.html"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes each nullable field as a 0 or 1 presence flag, followed by the value only when it is
     * 1; lists are written as their size followed by the items. Creator.createFromParcel reads in
     * exactly this order, so a field added or moved here must be changed there too.
     * coins_animation_conditions, custom_theme and ablyToken are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(devices.size)
        for (devices_item in devices) {
            devices_item.writeToParcel(dest, flags)
        }
        dest.writeString(terms_url)
        if (products == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(products!!.size)
            for (products_item in products!!) {
                // Products, subscription products and support_user go through Java serialization
                // instead of Parcelable, so their classes must be Serializable.
                dest.writeSerializable(products_item)
            }
        }
        dest.writeInt(open_at.size)
        for ((key, value) in open_at) {
            dest.writeString(key)
            if (value == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)

                dest.writeInt(value.size)
                for (value_item in value) {
                    if (value_item == null) {
                        dest.writeInt(0)
                    } else {
                        dest.writeInt(1)

                        value_item.writeToParcel(dest, flags)
                    }
                }
            }
        }
        dest.writeString(token)
        dest.writeString(refresh_token)

        // Each entry of the list carries its own presence flag, because individual lengths may be
        // null.
        dest.writeInt(nfc_byte_lengths.size)
        for (nfc_byte_lengths_item in nfc_byte_lengths) {
            if (nfc_byte_lengths_item == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)

                dest.writeInt(nfc_byte_lengths_item)
            }
        }
        if (standalone_receipt_value == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeFloat(standalone_receipt_value)
        }
        dest.writeSerializable(support_user)
        dest.writeString(tablet_name)
        if (is_dialog_birthday == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(if (is_dialog_birthday) 1 else 0)
        }
        if (is_birthday_onsignup == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(if (is_birthday_onsignup) 1 else 0)
        }
        if (is_christmas == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (is_christmas == true) 1 else 0)
        }
        if (is_fun == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (is_fun == true) 1 else 0)
        }
        dest.writeString(registered_office_city)
        dest.writeString(registered_office_address)
        dest.writeString(privacy_policy_url)
        dest.writeString(wallet_terms_url)
        dest.writeInt((if (has_subscription) 1 else 0))
        if (subscription_products == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(subscription_products!!.size)
            for (subscription_products_item in subscription_products!!) {
                dest.writeSerializable(subscription_products_item)
            }
        }
        if (boosters == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(boosters.size)
            for (boosters_item in boosters) {
                boosters_item.writeToParcel(dest, flags)
            }
        }
        if (devices_turn_off_at == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(devices_turn_off_at)
        }
        // writeStringList takes a null list itself, and createStringArrayList gives the null back,
        // so no separate flag is needed here.
        dest.writeStringList(languages)
        if (de == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            de.writeToParcel(dest, flags)
        }
        if (es == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            es.writeToParcel(dest, flags)
        }
        if (tablet_covers == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(tablet_covers!!.size)
            for (tablet_covers_item in tablet_covers!!) {
                tablet_covers_item.writeToParcel(dest, flags)
            }
        }
        if (wallet == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            wallet.writeToParcel(dest, flags)
        }
        if (qrcode_only == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (qrcode_only) 1 else 0)
        }
        if (without_nfc == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(if (without_nfc) 1 else 0)
        }
        if (is_rch == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeInt(if (is_rch) 1 else 0)
        }
        if (user_giftcard == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            user_giftcard!!.writeToParcel(dest, flags)
        }
        if (tapp_timeout_after_receipt == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeLong(tapp_timeout_after_receipt!!)
        }
        dest.writeString(id)
        dest.writeString(name)
        if (images == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            images.writeToParcel(dest, flags)
        }
        dest.writeString(path_name)
        dest.writeString(address)
        dest.writeString(city)
        if (shop_package == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            shop_package.writeToParcel(dest, flags)
        }
    }

    /**
     * Static helpers that work on the shop published through StatusManager.currentShopData or on
     * default SharedPreferences.
     */
    companion object Factory {
        @JvmField
        val CREATOR: Parcelable.Creator<CurrentShop> = Creator()

        @JvmStatic
        fun getRefresh_token(context: Context): String {
            val st = StatusManager.currentShopData.value
            if (st != null && st.refresh_token != null && !st.refresh_token!!.isEmpty() ) {
                return st.refresh_token!!
            } else {
                return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("refresh_token", "")!!
            }
        }

        /**
         * Persist the tokens to SharedPreferences and update CurrentShop state.
         */
        @JvmStatic
        fun persistTokens(context: Application, token: String, refreshToken: String) {
            // With a live shop it delegates to setAuthenticated without a ping, which also stores
            // the id. Without one it writes only the two tokens and then reports the status.
            val st = StatusManager.currentShopData.value
            if (st != null) {
                st.setAuthenticated(context, token, refreshToken, false)
            } else {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
                preferences.putString("token", token)
                preferences.putString("refresh_token", refreshToken)
                preferences.apply()
                StatusManager.isAuthenticated(context)
            }
        }

        @JvmStatic
        fun copy(context: Application, token: Token, from_sign_in: Boolean) {
            val st = StatusManager.currentShopData.value
            val shop: CurrentShop = token.shop!!
            // An empty token skips JWT decoding. On sign-in it also skips setAuthenticated, so the
            // new shop then carries whatever tokens it was parsed with.
            var ablyToken: String? = null
            if (token.token.isNotEmpty()) {
                val jwt = JWT(token.token)
                ablyToken = jwt.getClaim("x-ably-token").asString();

                if (from_sign_in) {
                    shop.setAuthenticated(context, token.token, token.refresh_token, false, ablyToken);
                }
            }

            if(!from_sign_in) {
                shop.setAuthenticated(context, st!!.token, st.refresh_token, false, ablyToken);
            }
            // The seasonal and fun flags come from the Token rather than from the shop payload,
            // and they must be set before the image preload below checks is_fun.
            shop.is_christmas = token.isIs_christmas
            shop.is_fun = token.isIs_fun

            val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
            preferences.putString("id", shop.id)
            // The weekly hours are kept as JSON so that getOpenAt can rebuild them without a live
            // shop.
            preferences.putString(
                "open_at",
                Gson().toJson(shop.open_at)
            )
            preferences.apply()

            // preload the images of the fun tablet
            if (shop.is_fun == true) {
                shop.getCoinDrawable(context)
                shop.getPrizePattern(context)
                shop.getUnipointDrawable(context)
                shop.getPrizeCounterDrawable(context)
                shop.getReceiptsCounterDrawable(context)
                shop.getCoverPrizeDrawable(context)
            }

            // The shop is published last, so observers receive it with the tokens, flags and
            // preloads already set.
            StatusManager.updateCurrentShop(shop)
        }

        @JvmStatic
        fun getOpenAt(context: Context): Map<String, ArrayList<ShopTimeTablesDay>> {
            val open_at =
                PreferenceManager.getDefaultSharedPreferences(context).getString("open_at", "")!!
            val myTypeMap: Type = object : TypeToken<HashMap<String, ArrayList<ShopTimeTablesDay>>>() {}.type
            return Gson().fromJson<Map<String, ArrayList<ShopTimeTablesDay>>>(
                open_at,
                myTypeMap
            )
        }

        @JvmStatic
        fun getPrizeFromPrizePost(prizePost: PrizePost): Product? {
            val st = StatusManager.currentShopData.value
            if (st != null && st.products != null) {
                for (p in st.products!!) {
                    if (p.id == prizePost.product_id) {
                        return p
                    }
                }
            }
            return null
        }
    }

    /**
     * Kotlin evaluates named arguments in the order they are written, so each parcel read below
     * happens in the same sequence that writeToParcel used.
     */
    class Creator : Parcelable.Creator<CurrentShop> {
        override fun createFromParcel(parcel: Parcel): CurrentShop {
            return CurrentShop(devices = List<FixedDevice>(parcel.readInt(), {
                    parcelableCreator<FixedDevice>().createFromParcel(parcel)
                }),
                terms_url = parcel.readString(),
                products = if (parcel.readInt() == 0) null else List(parcel.readInt(), {
                        parcel.readSerializable() as Product
                }),
                open_at = LinkedHashMap<String, List<ShopTimeTablesDay?>?>().apply {
                    repeat(parcel.readInt()) {
                        put(
                            parcel.readString()!!,
                            if (parcel.readInt() == 0) null else List(parcel.readInt(), {
                                // The inner readInt is each day's own presence flag, matching the
                                // flag written for every slot.
                                if (parcel.readInt() == 0) null else parcelableCreator<ShopTimeTablesDay>().createFromParcel(parcel)
                            })
                        )
                    }
                },
                token = parcel.readString(),
                refresh_token = parcel.readString(),
                nfc_byte_lengths = MutableList<Int?>(parcel.readInt()) {
                    // A 0 flag means a null length and consumes no further int.
                    if (parcel.readInt() == 0) null else parcel.readInt()
                },
                standalone_receipt_value = if (parcel.readInt() == 0) null else parcel.readFloat(),
                support_user = parcel.readSerializable() as User?,
                tablet_name = parcel.readString(),
                is_dialog_birthday = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                is_birthday_onsignup = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                is_christmas = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                is_fun = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                registered_office_city = parcel.readString(),
                registered_office_address = parcel.readString(),
                privacy_policy_url = parcel.readString()!!,
                wallet_terms_url = parcel.readString()!!,
                has_subscription = parcel.readInt() != 0,
                subscription_products =  if (parcel.readInt() == 0) null else List<SubscriptionProduct>(parcel.readInt(), {
                    parcel.readSerializable() as SubscriptionProduct
                }),
                boosters = if (parcel.readInt() == 0) null else List<Booster>(parcel.readInt(), {
                    Booster.CREATOR.createFromParcel(parcel)
                }),
                devices_turn_off_at = if (parcel.readInt() == 0) null else parcel.readInt(),
                languages = parcel.createStringArrayList(),
                de = if (parcel.readInt() == 0) null else parcelableCreator<Translations>().createFromParcel(parcel),
                es = if (parcel.readInt() == 0) null else parcelableCreator<Translations>().createFromParcel(parcel),
                tablet_covers =  if (parcel.readInt() == 0) null else List<Cover>(parcel.readInt(), {
                    parcelableCreator<Cover>().createFromParcel(parcel)
                }),
                wallet = if (parcel.readInt() == 0) null else parcelableCreator<Wallet>().createFromParcel(parcel),
                qrcode_only = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                without_nfc = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                is_rch = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                user_giftcard = if (parcel.readInt() == 0) null else parcelableCreator<WalletUser>().createFromParcel(parcel),
                tapp_timeout_after_receipt =  if (parcel.readInt() == 0) null else parcel.readLong(),
                id = parcel.readString()!!,
                name = parcel.readString()!!,
                images =  if (parcel.readInt() == 0) null else ShopImages.CREATOR.createFromParcel(parcel),
                path_name =  parcel.readString()!!,
                address =  parcel.readString()!!,
                city =  parcel.readString()!!,
                shop_package = if (parcel.readInt() == 0) null else ShopPackage.CREATOR.createFromParcel(parcel))
        }

        /**
         * Used when the platform needs an array of this type; every slot starts as null.
         */
        override fun newArray(size: Int): Array<CurrentShop?> {
            return arrayOfNulls<CurrentShop>(size)
        }
    }
}

/*
 * Caches bitmaps for shop graphics process-wide and offers helpers to fetch, resize and tile them.
 * A remote URL is loaded through Coil's shared loader, can be matched to a resource's width, and
 * can then be wrapped as a repeating drawable.
 */
/**
 * These are shared mutable globals, null until assigned, with no synchronization.
 */
var coin_bitmap: Bitmap? = null
var cover_prize_bitmap: Bitmap? = null
var prize_pattern: Bitmap? = null
var statcheckin_bitmap: Bitmap? = null
var statprize_bitmap: Bitmap? = null
var statunipoint_bitmap: Bitmap? = null

fun CurrentShop.addShopPrizes(shop_prizes: List<Product>) {
    // Throws NullPointerException when products is null, and appends duplicates as they are.
    (products!! as MutableList<Product>).addAll(shop_prizes)
}

fun scaledLikeResource(context: Context, resId: Int, bitmap: Bitmap): Bitmap {
    // Decodes the resource only to read its width. A null decode returns the bitmap unchanged.
    val ref = BitmapFactory.decodeResource(context.resources, resId)
    if (ref != null) {
        val width = ref.width
        // Porta la bitmap alla larghezza della risorsa mantenendo le proporzioni
        if (width != bitmap.width) {
            // For example, a resource width of 100 and a 200x50 bitmap give a 100x25 bitmap.
            return Bitmap.createScaledBitmap(
                bitmap,
                width,
                Math.round(bitmap.height.toFloat() * width / bitmap.width),
                true,
            )
        }
    }
    return bitmap
}

fun preloadRemoteBitmap(context: Context, url: String, onLoaded: (Bitmap) -> Unit) {
    synchronized(remoteBitmapsInFlight) {
        // add returns false for a URL already loading, so the duplicate call returns at once and
        // its callback never runs.
        if (!remoteBitmapsInFlight.add(url)) return
    }

    fun finished() {
        synchronized(remoteBitmapsInFlight) { remoteBitmapsInFlight.remove(url) }
    }

    val applicationContext = context.applicationContext!!
    val request = ImageRequest.Builder(applicationContext)
        .data(url)
        .allowHardware(false)
        .target(
            object : Target {
                override fun onSuccess(result: Image) {
                    // Clears the in-flight mark first, so the same URL can be requested again
                    // after it finishes or fails.
                    finished()
                    onLoaded(result.toBitmap())
                }

                override fun onError(error: Image?) {
                    finished()
                }

                override fun onStart(placeholder: Image?) {}
            },
        )
        .build()
    SingletonImageLoader.get(applicationContext).enqueue(request)
}

private val remoteBitmapsInFlight = mutableSetOf<String>()

fun generateBitmap(context: Context, bitmap: Bitmap): BitmapDrawable {
    val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
    bitmapDrawable.tileModeX = Shader.TileMode.REPEAT
    bitmapDrawable.tileModeY = Shader.TileMode.REPEAT
    bitmapDrawable.setDither(true)
    return bitmapDrawable
}
