/*
 * Runs the tablet screen shown after a customer is identified: a Compose page with a prize panel
 * on the left, a user panel on the right and feedback cards, all driven by state holders that the
 * activity mutates. onCreate builds the page and then uses staggered handler posts to fill the
 * prize panel and the right panel; populate then refreshes stats, wallet, avatar and profile
 * alerts from the CurrentUser singleton and the current shop. A CurrentUserReceiver broadcast and
 * onResume re-read the user and re-run populate, the promo dialog and the signup handling. An
 * inactivity timer built from armTimeout, cancelTimeout, timeoutRunnable and the mExitSecond
 * countdown ends the session through finishAndStuff. Dialogs, checkins and user touches re-arm
 * that timer with either the default duration or the after-checkin duration.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.CheckinCallback
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.StandaloneCheckin
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.dialogs.SubscriptionConfirm
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.SignupAssigned
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.restlibrary.model.UserReceived
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.observe
import com.lorrerio.restlibrary.view.ProgressView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.xml.KonfettiView

class TappActivity : BaseActivity() {

	/**
	 * Set once a standalone auto-checkin has been scheduled; while non-null,
	 * isStandaloneCheckinEnabled returns early, so this instance sends the receipt at most once.
	 */
	private var autoCheckinRunnable: Runnable? = null

	private val currUserReceiver = CurrentUserReceiver()

	private var prizes: List<Product>? = null

	/**
	 * Promo state from the previous broadcast, compared with the fresh value so the promo dialog
	 * opens only when promos newly appear, not on every user update.
	 */
	private var hadPromos: Boolean = false

	/**
	 * Becomes true only in the 40 ms post in onCreate; populate and handleWallet return early
	 * until then, and coin signups are retried until it is set.
	 */
	private var rightInflated: Boolean = false

	/**
	 * Last URL requested by loadAvatar; it both skips repeated loads and discards the result of a
	 * load that a newer URL has superseded.
	 */
	private var avatarUrl: String? = null

	/**
	 * Plain View handed to the Compose page and used as the anchor for the Material snackbars.
	 */
	private lateinit var snackbarPosition: View

    /**
     * Last width reported by the right panel; armTimeout re-applies it each time it restarts the
     * progress view.
     */
    private var progressWidth: Int = 0
	lateinit var konfetti: KonfettiView

	internal val prizePanel = TappPrizeController(this)
	internal val rightState = TappRightPanelState()
	/**
	 * Right panel handlers: a user loaded from cache gets a hint in the prize panel, with the list
	 * scrolled to the top, instead of the profile or wallet screens.
	 */
	private val rightCallbacks = object : TappRightCallbacks {
		override fun onProfileClick() {
			if (!currUser!!.isFrom_cache) tappUtils!!.showProfileSettings(this@TappActivity)
			else {
				prizePanel.showCacheHint(R.string.tapp_user_cache_profile)
				scrollToPosition(0)
			}
		}
		// The branches are checked in order: a network user with an email and no visible wallet
		// fragment gets the wallet request or the wallet; a cached user gets the hint; a missing
		// email opens the email dialog. A network user with an email whose wallet fragment is
		// already visible gets nothing.
		override fun onWalletClick() {
			val wallet = currUser!!.wallet
			if (!currUser!!.isFrom_cache && currUser!!.isEmail_exists &&
				tappUtils!!.walletFragment?.isVisible != true) {
				if (wallet == null) tappUtils!!.showWalletRequest(this@TappActivity)
				else tappUtils!!.showWallet(this@TappActivity)
			} else if (currUser!!.isFrom_cache) {
				prizePanel.showCacheHint(R.string.tapp_user_cache_wallet)
				scrollToPosition(0)
			} else if (!currUser!!.isEmail_exists) tappUtils!!.showEmailNotExtitsDialog(this@TappActivity, false)
		}
		override fun onGiftcardClick() {
			if (tappUtils!!.giftcardRequestFragment?.isVisible == true) {
				prizePanel.showCacheHint(R.string.tapp_user_cache_wallet)
				scrollToPosition(0)
			} else tappUtils!!.showGiftcardRequest(this@TappActivity)
		}
		override fun onSetEmailClick() {
			TappUtils.getInstance().showSetEmailDialog(this@TappActivity, false)
			RestClient.getInstance().postEvent(Event(this@TappActivity, "benefits_disallawed", "set_email_click", "user", currUser!!.id))
		}
		override fun onExitClick() {
			timeoutProgress?.setBackgroundColor(resources.getColor(R.color.light_graybg))
			Logger.info("exit finishAndStuff")
			finishAndStuff()
		}
		// Stores the view so armTimeout and cancelTimeout can drive it; its first total time is
		// the after-checkin duration.
		override fun onProgressViewReady(view: ProgressView) {
			timeoutProgress = view
			view.setTotalTime(SECONDS_TIMEOUT_AFTER_CHECKIN)
		}
		override fun onProgressViewSized(width: Int) {
			progressWidth = width
			timeoutProgress?.setSize(width)
		}
		override fun onCoinsCardViewReady(view: View) {
			coinsCardView = view
		}
	}
	val feedbackState = TappFeedbackState()

	private val pageState = TappPageState()

	private var mExitSecond: Runnable? = null
	/**
	 * Milliseconds left in the exit countdown; armTimeout sets it to the chosen timeout and each
	 * mExitSecond tick subtracts 1000.
	 */
	private var finaleSeconds: Long = SECONDS_TIMEOUT_AFTER_CHECKIN

    var currUser: CurrentUser? = null
	var coinsCardView: View? = null
	/**
	 * Set by onCheckoutPayUnipoint; it stops finishAndStuff from sending CloseTransaction(false)
	 * and keeps walletAvailable from showing the wallet.
	 */
	var prizeTaken: Boolean = false
	var prizeCancelled: Boolean = false
    private var signupShown: SignupAssigned? = null
    var tappUtils: TappUtils? = null

	var timeoutProgress: ProgressView? = null

	/**
	 * The memory cache is tried first. Otherwise a coroutine loads the image, and the avatarUrl
	 * comparison after loading drops the bitmap if another URL was requested in the meantime.
	 */
	private fun loadAvatar(url: String) {
		if (url == avatarUrl) return
		avatarUrl = url
		val cached = AppImages.cached(url)
		if (cached != null) {
			rightState.avatar = cached.asImageBitmap()
			return
		}
		lifecycleScope.launch {
			val loaded = AppImages.load(this@TappActivity, url)
			if (loaded != null && avatarUrl == url) rightState.avatar = loaded.asImageBitmap()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		snackbarPosition = View(this)
		konfetti = KonfettiView(this)
		setContent {
			LorrerioTheme {
				TappPage(
					state = pageState,
					prizePanel = { prizePanel.Content() },
					rightPanel = { TappRightPage(rightState, rightCallbacks) },
					feedback = { TappFeedbackPage(feedbackState) },
					snackbarAnchor = snackbarPosition,
					confetti = konfetti,
				)
			}
		}

		// When the shop defines tapp_timeout_after_receipt, it replaces the after-checkin
		// duration; because that is a companion var, the value stays in effect for later instances
		// too.
		val shop = StatusManager.currentShopData.value
		SECONDS_TIMEOUT_AFTER_CHECKIN = shop?.tapp_timeout_after_receipt ?: SECONDS_TIMEOUT_AFTER_CHECKIN
		Logger.info("SECONDS_TIMEOUT_AFTER_CHECKIN =", SECONDS_TIMEOUT_AFTER_CHECKIN.toString())

		// When it fires, it re-arms instead of finishing while the email dialog, wallet, giftcard
		// request or profile settings are visible, and ends the session only when none of them is
		// showing.
		timeoutRunnable = Runnable {
			if (isDestroyed) return@Runnable
			if (tappUtils!!.emailDialog?.isVisible == true ||
				tappUtils!!.walletFragment?.isVisible == true ||
				tappUtils!!.giftcardRequestFragment?.isVisible == true
			) {
				Logger.info("timeoutRunnable blocked by a dialog, re-arming")
				armTimeout()
			} else if (tappUtils!!.profileSettings == null || tappUtils!!.profileSettings!!.isVisible == false) {
				Logger.info("timeoutRunnable finishAndStuff")
				finishAndStuff()
			} else {
				Logger.info("timeoutRunnable blocked by a dialog, re-arming")
				armTimeout()
			}
		}

		// The prize panel is filled first; the right panel work below sets rightInflated, and
		// every populate call before that point returns without doing anything.
		mHandler.postDelayed({
			pageState.prizeVisible = true
			setPrizes()
		}, 30)

		mHandler.postDelayed({
			pageState.rightVisible = true
			rightInflated = true

			val shop = StatusManager.currentShopData.value as CurrentShop
			rightState.coinImage = shop.getCoinDrawable(this)?.asImageBitmap()
			rightState.christmas = shop.is_christmas == true

			isStandaloneCheckinEnabled()
			handleBooster()
			populate(false, false)
			// Six seconds later the cache pill fades in only if the user is still known only from
			// the cache and has not yet been confirmed by the network.
			mHandler.postDelayed({
				if (currUser?.isFrom_cache == true && currUser?.isFrom_network == false) {
					prizePanel.fadeInCachePill()
				}
			}, 6000)

			mHandler.postDelayed({ showSnackBar() }, 1000L)
		}, 40)

		currUser = CurrentUser.getInstance()

		mApp.addCheckinCallback(mCheckinCallback)

		// Reposts itself every second until armTimeout, cancelTimeout or finishAndStuff removes
		// it. With a 30000 ms timeout it shows 30, 29 … 0, and coerceAtLeast keeps it at 0 once
		// finaleSeconds goes negative.
		mExitSecond = object : Runnable {
			override fun run() {
				val text = getString(R.string.tapp_exit_time)
				val seconds = String.format(text, (finaleSeconds / 1000).coerceAtLeast(0))
				rightState.exitText = seconds
				finaleSeconds -= 1000
				mHandler.postDelayed(this, 1000)
			}
		}

		// Losing either the pairing or the internet connection ends the session immediately.
		StatusManager.isPaired.observe(this) {
			Logger.info("OBSERVE", "TappActivity isPaired it=$it")
			if (!it) finishAndStuff()
		}

		StatusManager.isInternetAvailable.observe(this) {
			Logger.info("OBSERVE", "TappActivity isInternetAvalable it=$it")
			if (!it) finishAndStuff()
		}
        tappUtils = TappUtils.getInstance()
    }

	/**
	 * Starts from the generic booster text; each default-enabled booster that has a description
	 * overrides it, so the last such booster wins. Null clears the booster when none is enabled by
	 * default.
	 */
	private fun handleBooster() {
		val shop = StatusManager.currentShopData.value as CurrentShop
		rightState.booster = if (shop.hasDefaultEnabledBoosters()) {
			var text = getString(R.string.tapp_booster_description)
			for (b in shop.activeBoosters) {
				if (b.default_enabled == true && b.getDescription(this) != null) text = b.getDescription(this)!!
			}
			text
		} else null
	}

	private fun handleSetEmail() {
		if (currUser!!.isShould_set_email) {
			rightState.setEmail = true
		}
	}

	/**
	 * Runs after a dialog closes: it refreshes prizes and subscriptions (passing null instead of
	 * the user's list), re-arms the timer, and shows the giftcard snackbar once by clearing
	 * user_giftcard afterwards.
	 */
	fun dialogDismissed() {
		prizePanel.onNotifyDatasetChanged()
		val shop = StatusManager.currentShopData.value as CurrentShop
		handleSubscription(shop.getVisibleSubscriptionProducts(null))
		armTimeout()
		if (shop.user_giftcard != null) {
			showSnackBarGiftcard()
			shop.user_giftcard = null
		}
	}

	private fun isStandalone(): Boolean {
		val shopData = StatusManager.currentShopData.value
		return shopData != null && shopData.isStandaloneDevice
	}

	/**
	 * Returns true only on a standalone device that has a current user. It schedules an automatic
	 * receipt when the last receipt is more than six hours old; otherwise it shows a message and
	 * starts the after-checkin timeout.
	 */
	private fun isStandaloneCheckinEnabled(): Boolean {
		if (isStandalone() && CurrentUser.getInstance() != null) {
			if (autoCheckinRunnable != null) return true

			val shop = StatusManager.currentShopData.value as CurrentShop
			val cal = Calendar.getInstance()
			// A just-registered user is treated as having no previous receipt.
			val lastReceiptTime = if (CurrentUser.getInstance()!!.isJustRegistered) null else CurrentUser.getInstance()!!.last_receipt_at

			if (lastReceiptTime != null) {
				// The UTC timestamp is re-formatted as local wall-clock text and parsed back with
				// the device's default zone. On a ParseException the calendar keeps the current
				// time, so the elapsed time is about zero and no auto-checkin is scheduled.
				try {
					@SuppressLint("SimpleDateFormat")
					val utcStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
						timeZone = TimeZone.getTimeZone("UTC")
					}.parse(lastReceiptTime)
					val localStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
						timeZone = cal.timeZone
					}.format(utcStr)
					val dateLocal = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ITALIAN).parse(localStr)
					cal.time = dateLocal
				} catch (e: ParseException) {
					e.printStackTrace()
				}
			} else {
				// With no receipt, the calendar is set to six hours and ten seconds ago, so the
				// elapsed check below always passes.
				cal.time = Date(System.currentTimeMillis() - STANDALONE_TIME_BETWEEN_CHECKIN - 10000)
			}

			when {
				// Example: a receipt two hours ago gives 7,200,000 ms, which is below 21,600,000,
				// so the second branch runs and marks the user as checked.
				shop.isStandaloneCheckinEnabled &&
					((System.currentTimeMillis() - cal.timeInMillis) > STANDALONE_TIME_BETWEEN_CHECKIN) -> {
					autoCheckinRunnable = Runnable {
						TabletDataHandler.getInstance(this).sendData(
							Gson().toJson(StandaloneCheckin.receipt(currUser!!, shop))
						)
					}
					mHandler.postDelayed(autoCheckinRunnable!!, 500)
				}
				shop.isStandaloneCheckinEnabled -> {
					rightState.standaloneNoCheckinTime = getString(R.string.tapp_standalone_nocheckintime_version)
					checked = true
					startLastTimeout()
				}
				else -> {
					val text = getString(R.string.tapp_standalone_nocheckin_version)
					rightState.standaloneNoCheckin = String.format(text, shop.standaloneCheckinCoins)
					startLastTimeout()
				}
			}
			return true
		}
		return false
	}

	@SuppressLint("SetTextI18n")
	internal fun updateStats(animation: Boolean) {
		val user = currUser ?: return
		rightState.checkins = user.receipts_counter.toString() + ""
		rightState.prizes = user.prizes_counter.toString() + ""
		rightState.userName = user.first_name ?: ""
        if (animation) {
			rightState.coinsAnimMillis = 0
			rightState.coinsText = user.coins.toString() + ""
			rightState.coinsAnimMillis = 2000
        } else {
			rightState.coinsText = user.coins.toString() + ""
			val shop = StatusManager.currentShopData.value as CurrentShop
			rightState.checkinIcon = shop.getReceiptsCounterDrawable(this)?.asImageBitmap()
			rightState.prizeIcon = (StatusManager.currentShopData.value as CurrentShop).getPrizeCounterDrawable(this)?.asImageBitmap()
		}
	}

	/**
	 * coins_animation_conditions must hold at least three entries, and only indexes 0 and 2 are
	 * read. With [5, 10, 20], an amount of 3 gives the single coin, 12 gives multicoin and 25
	 * gives lots of coins. A bonus card follows one second later when receipt_coins exceeds the
	 * base coins.
	 */
	internal fun showSnackBarCoins(rr: ReceiptResponse) {

		val receiptCoinsAmount = rr.receipt_amount
		val coinsWithoutExtra = rr.receipt_coinsWithoutExtra
		val coinsValues = (StatusManager.currentShopData.value as CurrentShop).coins_animation_conditions!!
		val backgroundId = if (receiptCoinsAmount < coinsValues[0])
			R.drawable.snackbar_singlecoin else if (receiptCoinsAmount < coinsValues[2]) R.drawable.snackbar_multicoin else R.drawable.snackbar_lotofcoins

		feedbackState.coins.show(getString(R.string.action_receipt_text, coinsWithoutExtra), backgroundId)

		if (rr.receipt_coins > coinsWithoutExtra) {
			mHandler.postDelayed({
				showSnackBarBonusCoins(rr)
				playSound(R.raw.bonus_coin)
			}, 1000L)
		}
		playSound(R.raw.like_fb)
	}

	private fun playSound(resId: Int) {
		MediaPlayer.create(this, resId)?.apply {
			setOnCompletionListener { it.release() }
			start()
		}
	}

	private fun showSnackBarBonusCoins(rr: ReceiptResponse) {
		val receiptCoinsAmount = rr.receipt_coinsWithoutExtra
		// The bonus is the part above the base coins, for example 15 − 10 = 5.
		val coins = rr.receipt_coins - receiptCoinsAmount

		feedbackState.bonus.show(getString(R.string.action_receipt_bonus_text, coins))
	}

	/**
	 * Converts seconds to handler milliseconds, so 10 becomes 10000.
	 */
	private fun dismissFeedbackLater(card: FeedbackCardState, seconds: Long) {
		mHandler.postDelayed({ card.dismiss() }, seconds * 1000)
	}

	/**
	 * The identity check against signupShown shows each signup object only once. Coin signups wait
	 * for the right panel, retrying every 200 ms while the activity is alive. The signup is marked
	 * as shown even when its coins are zero and it is not a product.
	 */
	private fun handleSignupAssigned() {
		val signup = currUser?.signup_assigned
		if (signup == null || signup === signupShown) return
		if (signup.isCoins && !rightInflated) {
			if (!isFinishing && !isDestroyed) mHandler.postDelayed({ handleSignupAssigned() }, 200L)
			return
		}
		signupShown = signup
		val coinsValue = signup.coins
		when {
			signup.isCoins && coinsValue != null && coinsValue > 0 -> showSnackBarFirstCoins(coinsValue)
			signup.isProduct -> tappUtils!!.showPromoDialog(this)
		}
	}

	private fun showSnackBarFirstCoins(value: Int) {
		val text = getString(R.string.action_first_receipt_text, value)

		feedbackState.firstCoins.show(text)

        dismissFeedbackLater(feedbackState.firstCoins, 10)
        playSound(R.raw.like_fb)

    }

    fun showSnackBarSubscriptionCompleted() {
		feedbackState.subscription.show(getString(R.string.subscription_success))

		dismissFeedbackLater(feedbackState.subscription, 10)
        playSound(R.raw.like_fb)
    }

    fun showSnackBarSubscription() {
		feedbackState.subscription.show(getString(R.string.subscription_taken))

		dismissFeedbackLater(feedbackState.subscription, 10)
        playSound(R.raw.like_fb)
    }

    @SuppressLint("ResourceType")
	fun showSnackBirthday() {
		feedbackState.birthday.show(getString(R.string.birthday_success), R.drawable.snackbar_birthday)

		dismissFeedbackLater(feedbackState.birthday, 10)
        playSound(R.raw.like_fb)

		runOnUiThread { populate(false, true) }
    }

	@SuppressLint("ResourceType")
	fun showSnackProfile(type: String) {
		runOnUiThread {
			feedbackState.birthday.show(
				getString(if (type == "profile") R.string.profile_winstate else R.string.privacy_winstate),
				R.drawable.ok
			)

			dismissFeedbackLater(feedbackState.birthday, 3)
			playSound(R.raw.like_fb)

			populate(false, true)
		}
	}

	@SuppressLint("DiscouragedApi")
	internal fun showSnackBarWallet(rr: ReceiptResponse) {
		var text = getString(R.string.action_wallet_text)
		if (rr.wallet_amount!! % 1 == 0.0) {
			text = text.replace(".2f", ".0f")
		}

		feedbackState.wallet.show(String.format(text, rr.wallet_amount))

		handleWallet(true)
		rightState.walletClickable = false
	}

	/**
	 * Requires user_giftcard to be set; the balance is truncated to an Int for the message.
	 */
	private fun showSnackBarGiftcard() {
		val shop = StatusManager.currentShopData.value as CurrentShop
		val giftcardValue = shop.user_giftcard!!.current_balance

		feedbackState.giftcard.show(getString(R.string.action_giftcard_text, giftcardValue.toInt()))

		dismissFeedbackLater(feedbackState.giftcard, 10)
	}

	/**
	 * The ten-second wait pill is skipped on standalone devices or once a prize is cancelled; the
	 * prize list is refreshed either way.
	 */
	private fun showSnackBar() {
		if (!prizeCancelled && !isStandalone()) {
			val messageSnack = Snackbar.make(snackbarPosition, "", 10000)
			messageSnack.anchorView = snackbarPosition
			messageSnack.showAsPill(
				getString(R.string.tapp_snackbar_wait),
				R.drawable.hourglass,
				true,
				reducedDETextSizeSp(this, 15f, 22f)
			)
		}
		prizePanel.onNotifyDatasetChanged()
	}

	/**
	 * A cached user gets the hint and a user whose benefits are disallowed gets the email dialog.
	 * An unlimited prize stops the timeout, while a limited prize leaves the timers running.
	 */
	fun prizeClicked(prize_limited: Boolean) {
		if (currUser?.isFrom_cache == true) {
			prizePanel.showCacheHint(R.string.tapp_user_cache)
			scrollToPosition(0)
		} else if (currUser?.isBenefits_disallawed == true) TappUtils.getInstance().showSetEmailDialog(this, true)
		else if (!prize_limited) cancelTimeout()
	}

	override fun onDestroy() {
		super.onDestroy()
		mApp.removeCheckinCallback(mCheckinCallback)
	}

	override fun onPause() {
		super.onPause()
		try {
			unregisterReceiver(currUserReceiver)
		} catch (e: IllegalArgumentException) {
			e.printStackTrace()
		}
	}

	/**
	 * Scans of the pass already on screen are ignored, and from_scan is always forwarded as false.
	 */
	override fun searchUser(hash_pass: String?, pass_content: String?, tech_list: Array<String?>?, phone: String?, from_scan: Boolean) {
		if (currUser != null && hash_pass == currUser!!.pass) return
		super.searchUser(hash_pass, pass_content, tech_list, phone, false)
	}

	/**
	 * After two seconds the list scrolls to the item just before the first prize that cannot be
	 * taken yet: 4 scrolls to position 3, and 0 stays at 0.
	 */
	private fun setPrizes() {
		val shop = StatusManager.currentShopData.value as CurrentShop
		prizes = shop.shop_prizes
		prizePanel.start()

		mHandler.postDelayed({
			scrollToPosition(
				if (prizePanel.firstPriceNotGettable > 0) prizePanel.firstPriceNotGettable - 1
				else prizePanel.firstPriceNotGettable
			)
		}, 2000L)

		currUser?.let {
			val nshop = StatusManager.currentShopData.value as CurrentShop
			handleSubscription(nshop.getVisibleSubscriptionProducts(it.subscription_products))

			if (userHasPromos() || it.isHisBirthday) tappUtils!!.showPromoDialog(this)
		}
	}

	/**
	 * True when the user has rights or tablet campaign promos.
	 */
	private fun userHasPromos(): Boolean {
		currUser?.let { r ->
			return if (!r.rights.isEmpty() || !r.campaignPromosForTablet.isEmpty()) true
			else false
		}
		return false
	}

	internal fun scrollToPosition(pos: Int) {
		prizePanel.scrollToPosition(pos)
	}

	/**
	 * The wallet is hidden when the shop's wallet is missing or disabled. Balances format as whole
	 * or comma decimals: 10.0 becomes "10€" and 7.5 becomes "7,5€".
	 */
	fun handleWallet(animate: Boolean) {
		if (!rightInflated) return
		val shop = StatusManager.currentShopData.value as CurrentShop
		when {

			shop.wallet == null || !shop.wallet!!.enabled -> {
				rightState.walletVisible = false
				rightState.walletSettings = false
			}
			else -> {
				val u = currUser!!
				val wallet = u.wallet
				rightState.walletClickable = true

				if (wallet != null) {
					// has wallet
					rightState.balanceAnimMillis = if (animate) 2000 else 0
					val balance = wallet.current_balance
					rightState.walletBalance = if (balance % 1.0 == 0.0) {
						"${balance.toInt()}€"
					} else {
						"${balance}€".replace(".", ",")
					}

					// For a disabled wallet, a cached user or a missing email, the panel is hidden
					// now and re-evaluated after a second, when walletNotAvailable brings it back
					// with the alert.
					if (wallet.temporary_disabled || currUser!!.isFrom_cache || !currUser!!.isEmail_exists) {
						mHandler.postDelayed({
							if (currUser != null) {
								if (wallet.temporary_disabled || currUser!!.isFrom_cache || !currUser!!.isEmail_exists) walletNotAvailable()
								else walletAvailable(true, true)
							}
						}, 1000)
						rightState.walletVisible = false
						rightState.walletSettings = false
					} else walletAvailable(true, true)

				} else {
					rightState.walletSettings = false
					if (currUser!!.isEmail_exists) {
						if (!currUser!!.isFrom_cache) walletAvailable(false, false)
						else walletNotAvailable()
					} else walletNotAvailable()
				}
			}
		}
		// The giftcard row is refreshed only before a checkin, or always on standalone devices.
		if (!checked || isStandalone()) handleGiftcard()
	}

	private fun walletAvailable(wSettings: Boolean, active: Boolean) {
		rightState.walletDisabled = false
		rightState.walletAlert = false

		// A taken prize keeps the wallet from being shown again.
		if (!rightState.walletVisible && !prizeTaken) rightState.walletVisible = true

		if (wSettings && !rightState.walletSettings) rightState.walletSettings = true
	}

	/**
	 * The alert is raised only when the panel was hidden before this call.
	 */
	private fun walletNotAvailable() {
		rightState.walletDisabled = true
		rightState.walletSettings = false
		if (!rightState.walletVisible) {
			rightState.walletVisible = true
			rightState.walletAlert = true
		}
	}

	private fun handleGiftcard() {
		val shop = StatusManager.currentShopData.value as CurrentShop
		rightState.giftcard = shop.wallet != null && shop.wallet!!.giftcard
		if (shop.user_giftcard != null) {
			tappUtils!!.showGiftcardCreated(this)
		}
	}

	internal fun handleSubscription(subscriptionProds: List<SubscriptionProduct>) {
		prizePanel.handleSubscription(subscriptionProds)
	}

	/**
	 * Without a current user, timeoutRunnable is posted at once, so the session ends unless a
	 * blocking dialog is open.
	 */
	@SuppressLint("NewApi")
	override fun onResume() {
		super.onResume()
		ContextCompat.registerReceiver(this, currUserReceiver, IntentFilter("ACTION_CURR_USER_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED)

		currUser = CurrentUser.getInstance()

		if (currUser == null) {
			mHandler.post(timeoutRunnable)
			return
		}

        handleSignupAssigned()

		// A just-registered user is announced as received.
		if (currUser!!.isJustRegistered) {
			TabletDataHandler.getInstance(this).sendData(
				Gson().toJson(UserReceived())
			)
		}

		// skip while the user is waiting for a giftcard
		if (!currUser!!.isGiftcard_waiting) {

			// no receipts yet but unipoints: show the first visit dialog
			if (currUser!!.receipts_counter == 0 && currUser!!.unipoint > 0) {
				playSound(R.raw.new_shop)
				tappUtils!!.showFirstVisitDialog(this)
				armTimeout()
			} else {
				// missing email or birthday
				if (!currUser!!.isEmail_exists) {
					tappUtils!!.showEmailNotExtitsDialog(this, checked)
				} else if (currUser!!.isShould_set_birthday && (StatusManager.currentShopData.value as CurrentShop).is_dialog_birthday == true) {
					tappUtils!!.showBirthdayDialog(this, false)
				} else armTimeout()
			}

			// refresh the panels
			if (rightInflated) populate(false, false)

		}
	}

	/**
	 * Only request 12345 is handled: a confirmed result marks the checkin and starts the
	 * after-checkin timeout, while a cancel ends the session unless a prize was cancelled.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		rightState.exitEnabled = true
		if (resultCode == Activity.RESULT_OK && requestCode == CARDVIEWACTIVITY_REQUEST_CODE) {
			checked = true
			startLastTimeout()
			prizePanel.notifyDataSetChanged()
		} else if (resultCode == Activity.RESULT_CANCELED && requestCode == CARDVIEWACTIVITY_REQUEST_CODE) {
			if (!prizeCancelled) finishAndStuff()
			else startLastTimeout()
		}
	}

	/**
	 * The transaction is closed as not taken only when no prize was taken. The giftcard and queued
	 * search jobs are cleared and both timer callbacks removed before the base teardown.
	 */
	public override fun finishAndStuff() {
		Logger.info("finishAndStuff")
		if (!prizeTaken) {
			TabletDataHandler.getInstance(this).sendData(
				Gson().toJson(CloseTransaction(false))
			)
		}
		val shop = StatusManager.currentShopData.value as CurrentShop
		shop.user_giftcard = null
		RestQueuePersistManager.getInstance(mApp).deleteallSearchJob()

		mHandler.removeCallbacks(timeoutRunnable)
		mHandler.removeCallbacks(mExitSecond!!)
		super.finishAndStuff()
	}

	internal fun startLastTimeout() {
		armTimeout(true)
	}

	// the longer timeout applies while the email or birthday dialog is shown
	private fun currentTimeout(afterCheckin: Boolean): Long {
		// Example: once checked with no dialog this gives 30000 ms (or the shop's value); with the
		// email or birthday dialog visible it falls back to 60000 ms.
		val dialogVisible = tappUtils!!.emailDialog?.isVisible == true ||
			tappUtils!!.birthDialog?.isVisible == true
		return if (afterCheckin && !dialogVisible) SECONDS_TIMEOUT_AFTER_CHECKIN else SECONDS_TIMEOUT
	}

	/**
	 * The default argument is evaluated on every call, so after a checkin, or on standalone
	 * devices, each re-arm uses the after-checkin duration and restarts the countdown. Otherwise
	 * the progress view is paused and no countdown runs.
	 */
	internal fun armTimeout(afterCheckin: Boolean = checked || isStandalone()) {
		val timeout = currentTimeout(afterCheckin)
		setTimeout(timeout)
		mHandler.removeCallbacks(mExitSecond!!)
		if (!afterCheckin) {
			timeoutProgress?.setCurrentState(ProgressView.State.PAUSE)
		} else {
			finaleSeconds = timeout
			mHandler.post(mExitSecond!!)
			timeoutProgress?.let {
				it.setTotalTime(timeout)
				it.setSize(progressWidth)
				it.restart()
			}
		}
	}

	/**
	 * The pause lasts only until the next call to armTimeout, which onUserInteraction makes on
	 * every touch.
	 */
	private fun cancelTimeout() {
		mHandler.removeCallbacks(timeoutRunnable)
		mHandler.removeCallbacks(mExitSecond!!)
		timeoutProgress?.setCurrentState(ProgressView.State.PAUSE)
		rightState.exitText = null
	}

	override fun onUserInteraction() {
		super.onUserInteraction()
		armTimeout()
	}

	/**
	 * On standalone devices a new intent ends the current session instead of being handled.
	 */
	override fun onNewIntent(intent: Intent) {
		if (!isStandalone()) {
			super.onNewIntent(intent)
			return
		}
		finishAndStuff()
	}

	// CALLBACKS
	var checked = false

	/**
	 * Registered in onCreate and removed in onDestroy: the receipt, prize and close events of
	 * the session reach the screen through it.
	 */
	var mCheckinCallback: CheckinCallback = TappCheckinCallback(this)

	fun emailChanged() {
        val messageSnack = Snackbar.make(snackbarPosition, "", Snackbar.LENGTH_LONG)
        messageSnack.setAnchorView(snackbarPosition)
		messageSnack.showAsPill(
			getString(R.string.not_existing_email_success),
			R.drawable.ok,
			onClick = {}
		)
		updateStats(true)

        rightState.setEmail = false
    }

    fun showSubscriptionConfirm() {
        SubscriptionConfirm.newInstance().show(supportFragmentManager, "fragment_edit_name")
    }

    /**
     * previousUser is true when the singleton is the same instance already held. Only a new
     * instance re-checks promos, and only a new instance makes populate animate.
     */
    inner class CurrentUserReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val previousUser = currUser != null && currUser == CurrentUser.getInstance()
            currUser = CurrentUser.getInstance()

            currUser?.let { user ->
                Logger.info("CurrentUserReceiver onReceive currUser cache=" + user.isFrom_cache)

                if (!previousUser) {
                    // update promos
                    val oldPromos = hadPromos // copy value
                    hadPromos = userHasPromos()

                    // show the dialog when new promos appeared or on the user's birthday
                    if (hadPromos && !oldPromos || user.isHisBirthday) {
                        tappUtils!!.showPromoDialog(this@TappActivity)
                    }
                }

                handleSignupAssigned()

                if (user.isJustRegistered) {
                    TabletDataHandler.getInstance(this@TappActivity).sendData(
						Gson().toJson(UserReceived())
					)
                }

				// header
				handleBooster()

                populate(!previousUser, true)

                isStandaloneCheckinEnabled()
            }
        }
	}

	/**
	 * Does nothing until the right panel is ready and a user exists. It refreshes, in order,
	 * prizes, subscriptions, wallet, stats, avatar, the profile alert and the email prompt.
	 */
	private fun populate(animate: Boolean, showFeedbackCache: Boolean) {

		val user = currUser
		if (!rightInflated || user == null) return

        prizePanel.onNotifyDatasetChanged()

        val shop = StatusManager.currentShopData.value as CurrentShop
        handleSubscription(shop.getVisibleSubscriptionProducts(user.subscription_products))

        handleWallet(animate)
		rightState.settingsVisible = !user.isFrom_cache

        // update stats, coins count
        updateStats(animate)

		// profile picture
		val avatarUrl = user.avatar_url
		if (avatarUrl.isNullOrEmpty()) {
			rightState.avatar = null
			val res = when {
				!user.isGenderNotBinary -> R.drawable.default_user_avatar_o
				user.isFemale -> R.drawable.default_user_avatar_f
				else -> R.drawable.default_user_avatar_m
			}
			rightState.avatarRes = res
		} else {
			rightState.avatarRes = R.drawable.default_user_avatar_o
			loadAvatar(avatarUrl)
		}

		// alert
		var profileCompleted = 100
		if (user.birthday == null) profileCompleted -= 25
		if (user.phone == null) profileCompleted -= 25
		if (user.gender == null) profileCompleted -= 25
		if (user.email == null) profileCompleted -= 25
		rightState.profilePercent = profileCompleted

		if (profileCompleted < 100) {
			if (!user.isFrom_cache) rightState.profileAlert = true
		} else rightState.profileAlert = false

		// A missing email or marketing consent also raises the alert. This check never clears it,
		// so the 100% branch above is the only place that resets it.
		if (!user.isEmail_exists || !user.privacy.isMarketing) {
			if (!user.isFrom_cache) rightState.profileAlert = true
		}

        if (showFeedbackCache) {
            prizePanel.setCachePillVisible(user.isFrom_cache)
        }

        handleSetEmail()
    }
	/**
	 * STANDALONE_TIME_BETWEEN_CHECKIN is six hours, 21,600,000 ms. Both timeout durations are
	 * mutable and shared by every instance.
	 */
	companion object {
		const val DIALOG_AUTOCONV_TIMEOUT: Long = 20000
		private const val STANDALONE_TIME_BETWEEN_CHECKIN = (1000 * 60 * 60 * 6).toLong()
		private const val CARDVIEWACTIVITY_REQUEST_CODE = 12345
		// default inactivity timeout
		@JvmField
		var SECONDS_TIMEOUT: Long = 60000
		const val DELAY_PROGRESSVIEW: Long = 500
		// how much to wait after a receipt has arrived
		private var SECONDS_TIMEOUT_AFTER_CHECKIN: Long = 30000
	}
}
