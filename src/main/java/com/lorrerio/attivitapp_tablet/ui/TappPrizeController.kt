/*
 * Turns the current user and shop into the state that the prize page draws, and turns that page's
 * callbacks into redemption requests. start or onNotifyDatasetChanged rebuilds the item list and
 * the percentages, then publish() maps them to cards in state. The flags set by the activity only
 * affect how the cards animate. Taps open or shake cards, and confirming one posts the matching
 * request through RestClient. On success, that request is forwarded to TabletDataHandler and to
 * the application. The subscription and cache-pill sections write only to their own fields in the
 * same state.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.lifecycleScope
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.Right
import com.lorrerio.restlibrary.model.RightRedeemPost
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.utils.GenericCallback
import java.text.ParseException
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Feeds the Compose [TappPrizePage]: builds the cards (rewards, campaign promos, available
 * prizes) and subscriptions for the current user and shop, and handles taps, confirmation
 * and redemption.
 */
class TappPrizeController(private val activity: TappActivity) : TappPrizeCallbacks {

    /**
     * The one state object that the page reads. Every method here changes the page only by writing
     * its fields.
     */
    internal val state = TappPrizePanelState()

    /** Loaded prize images, cached by url. */
    private val images: PrizeImages = object : PrizeImages {
        // Holds only images that loaded successfully. A failed load caches nothing, so the next
        // load call for that url tries again.
        private val loaded = HashMap<String, ImageBitmap>()
        override fun cached(url: String): ImageBitmap? = loaded[url]
        override suspend fun load(url: String): ImageBitmap? =
            AppImages.load(activity, url)?.asImageBitmap()?.also { loaded[url] = it }
    }

    /**
     * Passes this controller as the callbacks, so taps on cards and subscriptions come back to the
     * overrides below.
     */
    @Composable
    fun Content() = TappPrizePage(state = state, callbacks = this, images = images)

    private var user: CurrentUser? = null
    private var shop: CurrentShop? = null
    /**
     * Kept in the same order as the cards and as percents. A card's key is how a tap is traced
     * back to its item.
     */
    private var items: List<PrizeItem> = emptyList()
    /**
     * Parallel to items by index. It stays empty while there is no user, so publish gives every
     * card 0.
     */
    private var percents: List<Int> = emptyList()

    /** Index of the first prize the user can't get yet, -1 until computed. */
    var firstPriceNotGettable = -1
        private set

    /**
     * receiptTaken and prizeTaken only decide state.animateFill in publish.
     */
    private var receiptTaken = false
    private var prizeTaken = false
    private var subscriptionsStarted = false
    private var cacheTextJob: Job? = null

    /** product id -> visible subscription product */
    private var subscriptionProducts: Map<String, SubscriptionProduct> = emptyMap()

    /**
     * Reads the user and shop singletons fresh, so it must run before the first publish can show
     * anything.
     */
    fun start() {
        user = CurrentUser.getInstance()
        shop = StatusManager.getCurrentShopData().value
        items = itemsForCurrentUser()
        if (user != null) calculatePercentages()
        publish()
    }

    /**
     * Order is rewards, then campaign promos, then shop prizes. A shop prize that has the same id
     * as a campaign promo is left out, so the product shows once, as a campaign card.
     */
    private fun itemsForCurrentUser(): List<PrizeItem> {
        val list = ArrayList<PrizeItem>()
        val campaign = user?.campaignPromosForTablet ?: emptyList()

        user?.rights?.forEach { list.add(PrizeItem.Reward(it)) }
        campaign.forEach { list.add(PrizeItem.Campaign(it)) }
        shop?.shop_prizes
            ?.filter { it.isAvailableFor(user) && campaign.none { c -> c.id == it.id } }
            ?.forEach { list.add(PrizeItem.Prize(it)) }
        return list
    }

    /**
     * Only called when user is non-null, which the user!! relies on. Every non-prize item gets
     * 100.
     */
    private fun calculatePercentages() {
        percents = items.map { item ->
            when (item) {
                is PrizeItem.Prize -> prizePercent(user!!.coins, item.product.coins)
                else -> 100 // campaign promos and rights are always gettable
            }
        }
        firstPriceNotGettable = firstNotGettable(percents)
    }

    /**
     * Same steps as start. Call it whenever the user or shop data may have changed.
     */
    fun onNotifyDatasetChanged() {
        user = CurrentUser.getInstance()
        shop = StatusManager.getCurrentShopData().value
        items = itemsForCurrentUser()
        if (user != null) calculatePercentages()
        publish()
    }

    /**
     * Republishes without reloading the user, shop or items.
     */
    fun notifyDataSetChanged() = publish()

    fun setReceiptTaken() {
        receiptTaken = true
    }

    /**
     * Rebuilds the items and percentages but does not publish. The cards only change at the next
     * publish, and that publish then animates the fill.
     */
    fun setPrizeTaken() {
        receiptTaken = false
        prizeTaken = true
        items = itemsForCurrentUser()
        if (user != null) calculatePercentages()
    }

    /** a prize was sent — the open card closes */
    fun notifyPrizeSent() {
        if (state.openKey != null) state.openKey = null
    }

    /**
     * Runs on the UI dispatcher in the activity's lifecycle scope, so a pending scroll ends with
     * the activity.
     */
    fun scrollToPosition(position: Int) {
        activity.lifecycleScope.launch(AndroidUiDispatcher.Main) {
            state.scrollToCard(position)
        }
    }

    private fun publish() {
        val s = shop
        // Copied on every publish, so it reflects the last calculatePercentages, even one that
        // setPrizeTaken ran without publishing.
        state.firstNotGettable = firstPriceNotGettable
        state.animateFill = receiptTaken || prizeTaken

        // getOrElse falls back to 0 when percents is shorter than items, for example when there is
        // no user.
        state.cards = items.mapIndexed { index, item ->
            cardFor(item, percents.getOrElse(index) { 0 })
        }

        state.coinImage = s?.getCoinDrawable(activity)?.asImageBitmap()
        state.fill = fillFor(s)

        // cards that no longer exist leave the hidden/open sets
        val keys = state.cards.map { it.key }.toSet()
        state.hiddenKeys = state.hiddenKeys intersect keys
        if (state.openKey != null && state.openKey !in keys) state.openKey = null
    }

    /**
     * The first matching case wins. A fun shop uses a pattern image over a transparent color.
     * Otherwise the theme's primary color is parsed, and if there is none, a fixed default is
     * used.
     */
    private fun fillFor(shop: CurrentShop?): PrizeFill = when {
        shop?.is_fun == true -> PrizeFill(
            color = Color.Transparent,
            pattern = shop.getPrizePattern(activity)?.bitmap?.asImageBitmap(),
        )
        shop?.custom_theme?.primaryColor != null -> PrizeFill(
            color = runCatching { Color(android.graphics.Color.parseColor(shop.custom_theme!!.primaryColor)) }
                .getOrDefault(Color(0xFFF58220)),
        )
        else -> PrizeFill(color = Color(0xFFF58220))
    }

    /**
     * A prize costing 120 coins is not tappable for a user holding 100 coins. Campaign and reward
     * cards only need a user and the standalone check-in rule.
     */
    private fun cardFor(item: PrizeItem, percent: Int): PrizeCardUi {
        val u = user
        val shop = shop
        // tappable only with a user, enough coins for prizes, and check-in allowed on standalone devices
        val tappable = u != null &&
            (item !is PrizeItem.Prize || item.product.coins <= u.coins) &&
            !(shop?.isStandaloneDevice == true && !shop.isStandaloneCheckinEnabled)

        return when (item) {
            is PrizeItem.Prize -> productCard(
                item.product, item.key, PrizeKind.PRIZE, percent, expiry = null, tappable
            )

            is PrizeItem.Campaign -> productCard(
                item.product, item.key, PrizeKind.CAMPAIGN, percent,
                expiry = expiryOf(u?.campaignExpireAt(item.product.id)),
                tappable,
            )

            is PrizeItem.Reward -> PrizeCardUi(
                key = item.key,
                kind = PrizeKind.REWARD,
                title = item.right.title ?: "",
                imageUrl = item.right.image_url,
                percent = percent,
                expiry = expiryOf(item.right.expire_at),
                tappable = tappable,
            )
        }
    }

    /**
     * An empty subtitle becomes null, so the card can tell "no subtitle" apart from an empty one.
     */
    private fun productCard(
        product: Product, key: String, kind: PrizeKind, percent: Int,
        expiry: PromoExpiry?, tappable: Boolean,
    ) = PrizeCardUi(
        key = key,
        kind = kind,
        title = product.getName(activity) ?: "",
        subtitle = product.getSubtitle(activity).orEmpty().ifEmpty { null },
        coins = product.coins,
        imageUrl = product.image_url,
        percent = percent,
        expiry = expiry,
        tappable = tappable,
    )

    /**
     * Whole days are counted with integer division toward zero. At 36 hours left, 129,600,000 ms /
     * 86,400,000 = 1, giving InDays(1). At 20 hours left, or at any past date, the result is 0 or
     * less, giving Today. An unparsable string gives no expiry.
     */
    private fun expiryOf(expireAt: String?): PromoExpiry? {
        if (expireAt == null) return null
        return try {
            val expire = Right.expireFormat().parse(expireAt) ?: return null
            val days = (expire.time - Date().time) / (1000 * 60 * 60 * 24)
            if (days > 0) PromoExpiry.InDays(days) else PromoExpiry.Today
        } catch (e: ParseException) {
            e.printStackTrace(); null
        }
    }

    // ── interactions ──

    override fun onCardClick(card: PrizeCardUi) {
        // Taps are ignored without a user, or when the card's key no longer matches any item.
        val u = user ?: return
        val item = items.firstOrNull { it.key == card.key } ?: return
        val isPossibleToGet = when (item) {
            is PrizeItem.Prize -> u.canGetPrize(item.product)
            is PrizeItem.Campaign -> u.canGetPrize(item.product)
            is PrizeItem.Reward -> true
        }

        // Opens a card only for a network or just-registered user who can get the item and whose
        // benefits aren't disallowed. Tapping the open card again closes it. Opening a new card
        // clears any sending marker.
        if (((u.isFrom_network || u.isJustRegistered) && isPossibleToGet) && !u.isBenefits_disallawed) {
            if (state.openKey == card.key) {
                // second tap closes the card
                state.openKey = null
            } else {
                state.sendingKey = null
                state.openKey = card.key
            }
        } else {
            // In every other case, the card shakes. Increasing shakeCount lets the page shake the
            // same key again on a repeated tap. For disallowed benefits, an event is also posted.
            activity.prizeClicked(isPossibleToGet)
            state.shakeKey = card.key
            state.shakeCount++
            if (u.isBenefits_disallawed) {
                RestClient.getInstance().postEvent(
                    Event(activity, "benefits_disallawed", "prize", "user", u.id)
                )
            }
        }
    }

    /**
     * Dispatches on the item behind the card's key. A key that has vanished since the card opened
     * is ignored.
     */
    override fun onConfirm(card: PrizeCardUi) {
        val u = user ?: return
        val item = items.firstOrNull { it.key == card.key } ?: return
        when (item) {
            is PrizeItem.Prize -> redeemPrize(u, item.product, card.key)
            is PrizeItem.Campaign -> redeemCampaign(u, item.product, card.key)
            is PrizeItem.Reward -> redeemReward(u, item.right, card.key)
        }
    }

    /**
     * Prize cards stay visible with a sending marker, while campaign and reward cards are hidden
     * at once, before the server answers.
     */
    private fun redeemPrize(u: CurrentUser, prize: Product, key: String) {
        activity.prizeClicked(false)
        state.sendingKey = key
        val pp = PrizePost(
            prize.id, u.id, u.pass,
            u.pass_object?.pass_content,
            prize.coins, u.coins,
            u.isFrom_qr_code, u.isFrom_scan, u.isFrom_numpad,
        )
        // On success, the same PrizePost goes to the tablet data handler and to the application.
        RestClient.getInstance().postGift(pp, object : GenericCallback<GenericError<*>> {
            override fun success(error: GenericError<*>) {
                val handler = TabletDataHandler.getInstance(activity)
                handler.sendGift(pp)
                (activity.application as AttivitApplication).prizeReceived(pp, null)
            }

            override fun failure(error_code: Int?, message: String?) {
                if (state.sendingKey == key) state.sendingKey = null
            }
        })
    }

    /**
     * The card is hidden before the request, so a failed post still leaves it hidden until publish
     * prunes or rebuilds the keys.
     */
    private fun redeemCampaign(u: CurrentUser, prize: Product, key: String) {
        activity.prizeClicked(false)
        hide(key)
        val pp = PromoPost(prize, "campaign", u.isFrom_numpad)
        RestClient.getInstance().postPromo(pp, object : GenericCallback<GenericError<*>> {
            override fun success(error: GenericError<*>) {
                val handler = TabletDataHandler.getInstance(activity)
                handler.sendPromo(pp)
                (activity.application as AttivitApplication).prizeReceived(null, pp)
            }

            override fun failure(error_code: Int?, message: String?) {}
        })
    }

    private fun redeemReward(u: CurrentUser, right: Right, key: String) {
        activity.prizeClicked(false)
        hide(key)
        // post.generated_at is reused in the redeemed event, so both carry the same timestamp.
        val post = RightRedeemPost(u.id, right.id, u.isFrom_numpad)
        RestClient.getInstance().postRightRedeem(post, object : GenericCallback<GenericError<*>> {
            override fun success(error: GenericError<*>) {
                // from_numpad is sent as true or left null, never false.
                val ev = RightRedeemed(
                    user_id = post.user_id,
                    right = right,
                    generated_at = post.generated_at,
                    from_numpad = if (u.isFrom_numpad) true else null,
                )
                val handler = TabletDataHandler.getInstance(activity)
                handler.sendRightRedeemed(ev)
                (activity.application as AttivitApplication).rightRedeemed(ev)
            }

            override fun failure(error_code: Int?, message: String?) {}
        })
    }

    /**
     * Adds to a new set instead of changing the old one, so the page sees a changed value.
     */
    private fun hide(key: String) {
        state.hiddenKeys = state.hiddenKeys + key
    }

    // ── subscriptions ──────────────────

    fun handleSubscription(visibleProducts: List<SubscriptionProduct>) {
        if (visibleProducts.isNotEmpty()) {
            if (!subscriptionsStarted) {
                subscriptionsStarted = true
                state.subscriptionsVisible = true
                refreshSubscriptions(firstTime = true)
            } else {
                refreshSubscriptions(firstTime = false)
            }
            if (visibleProducts.size > 2) {
                state.showAllSubscriptions = true
                state.subscriptionsExpanded = false
            }
        }
    }

    fun hideSubscriptions() {
        state.subscriptionsVisible = false
    }

    /**
     * A refresh without a user only happens on the first call. It fills the product map but shows
     * no subscriptions. Later calls without a user or shop leave everything as it was.
     */
    private fun refreshSubscriptions(firstTime: Boolean) {
        val u = CurrentUser.getInstance()
        val s = StatusManager.getCurrentShopData().value
        if (s != null && (firstTime || u != null)) {
            val products = s.getVisibleSubscriptionProducts(u?.subscription_products)
            subscriptionProducts = products.associateBy { it.id }
            state.subscriptions = if (u == null) emptyList()
            else products.map { subscriptionFor(it, u, s) }
        }
    }

    private fun subscriptionFor(
        product: SubscriptionProduct, u: CurrentUser, shop: CurrentShop,
    ): SubscriptionUi {
        // A completed subscription counts as not bought, so it shows as a new offer.
        val userSub = u.getSubscription_product(product)
        val bought = userSub != null && !userSub.isCompletedNow
        if (bought) {
            // With quantity 5 and quantity_get 2, remaining is 3 and the pips are true, true,
            // false, false, false.
            return SubscriptionUi.Taken(
                key = product.id,
                title = activity.getString(R.string.subscription, product.getName(activity)),
                imageUrl = product.image_url,
                remaining = product.quantity - userSub!!.quantity_get,
                used = List(product.quantity) { it < userSub.quantity_get },
            )
        }

        // Discount products show a percentage derived from the shop's coins per euro. Other
        // products show a count of free units only when quantity_free is above 0.
        val gratuityAmount = when {
            product.type == "discount" -> activity.getString(
                R.string.subscription_discount, product.getDiscountPercent(shop.coins_per_euro)
            )
            product.quantity_free > 0 -> activity.getString(
                R.string.subscription_free, product.quantity_free
            )
            else -> null
        }

        // Clearing the flag after the snackbar shows it once per completion, even though
        // subscriptions refresh repeatedly.
        if (userSub != null && userSub.isCompletedNow) {
            activity.showSnackBarSubscriptionCompleted()
            userSub.isCompletedNow = false
        }

        return SubscriptionUi.Offer(
            key = product.id,
            name = product.getName(activity),
            imageUrl = product.image_url,
            price = "${product.discounted_price}€",
            priceWithoutDiscount = if (gratuityAmount != null)
                "${product.quantity * product.coins_per_product!! / shop.coins_per_euro}€" else null,
            discount = gratuityAmount,
            badge = "x${product.quantity}",
        )
    }

    /** opens the subscription dialog for the tapped offer */
    override fun onSubscriptionClick(subscription: SubscriptionUi.Offer) {
        // Looks the product up in the map built by the last refreshSubscriptions, by the offer's
        // key, which is the product id.
        TappUtils.showSubscriptionDialog(
            activity as AppCompatActivity,
            subscriptionProducts[subscription.key],
        )
    }

    /**
     * Reverses the collapse applied by handleSubscription.
     */
    override fun onShowAllSubscriptions() {
        state.showAllSubscriptions = false
        state.subscriptionsExpanded = true
    }

    // ── cache pill ─────────────────

    fun setCachePillVisible(visible: Boolean) {
        // Shows or hides the cache pill at once. fadeInCachePill shows it with a fade instead.
        state.cacheFade = false
        state.cacheVisible = visible
    }

    fun fadeInCachePill() {
        state.cacheFade = true
        state.cacheVisible = true
    }

    /**
     * The new text is stored even if the hint is already showing. In that case, onCacheIconClick
     * returns early and the running timer keeps its deadline.
     */
    fun showCacheHint(text: Int) {
        state.cacheText = text
        onCacheIconClick()
    }

    override fun onCacheIconClick() {
        // Repeated taps while the text is showing don't extend its 6 seconds.
        if (state.cacheTextVisible) return
        state.cacheTextVisible = true // hidden again after 6s
        cacheTextJob?.cancel()
        // Runs in the activity's lifecycle scope, so the hide is dropped if the activity is
        // destroyed first.
        cacheTextJob = activity.lifecycleScope.launch {
            delay(6_000)
            state.cacheTextVisible = false
        }
    }

}
