/*
 * Boots process-wide services when the app starts and relays incoming user, receipt, prize and
 * transaction events to registered check-in cards. onCreate creates the device, REST client and
 * main-thread handler first, then sets observers on StatusManager that start the background
 * realtime service and open MainActivity once the shop is ready. The check-in callback list, the
 * current-user singleton and a single held receipt are shared by every relay method. sendUser
 * opens an acknowledgement handshake with the paired device, which is driven by delayed retry and
 * timeout runnables on the handler. The handshake is closed by onUserIdentifiedAck, by the
 * timeout, or by the next sendUser.
 */
package com.lorrerio.attivitapp_tablet

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.battery.BatteryProtectionController
import com.lorrerio.attivitapp_tablet.commands.ForcePing
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletAblyService
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.MainActivity
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.commands.Logcat
import com.lorrerio.restlibrary.attivitapp.commands.Message
import com.lorrerio.restlibrary.attivitapp.commands.Reboot
import com.lorrerio.restlibrary.attivitapp.commands.RemoveData
import com.lorrerio.restlibrary.attivitapp.commands.Update
import com.lorrerio.restlibrary.attivitapp.commands.UpdateProducts
import com.lorrerio.restlibrary.attivitapp.httpQueue.PostSearchJob
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager
import com.lorrerio.restlibrary.attivitapp.realm.RealmManager
import com.lorrerio.restlibrary.commands.CommandsManager
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.events.DeviceEvents
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.PowerError
import com.lorrerio.restlibrary.model.PrizeCancelled
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.model.Version
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.model.userMessage
import com.lorrerio.restlibrary.onboarding.OnBoardingActivity
import com.lorrerio.restlibrary.receiver.TurnEventGate
import com.lorrerio.restlibrary.receiver.UpdaterInfoReceiver
import com.lorrerio.restlibrary.utils.AttivitappPowerManager
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.HaltTimer
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.NewCrashHandlerContentProvider
import com.lorrerio.restlibrary.utils.PingAlarm
import com.lorrerio.restlibrary.utils.RootShell
import com.lorrerio.restlibrary.utils.observeFirst
import com.lorrerio.restlibrary.utils.observeForever
import com.lorrerio.restlibrary.utils.UpdatesHandler
import com.lorrerio.restlibrary.view.EmojiCompatHandler
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import java.util.TimeZone
import java.util.UUID

/**
 * Process-wide hub: other components reach it by casting applicationContext, as AlarmReceiver
 * does, and call its event methods to fan events out to the check-in cards.
 */
class AttivitApplication : Application() {
    /**
     * Single listener for current-user lookups; setUserCallback replaces it and removeUserCallback
     * clears it, so results that arrive while it is null are dropped.
     */
    private var mUserCallback: GenericCallback<CurrentUser>? = null
    /**
     * Counts delayed wake-up retries; it is never reset, so the retry budget covers the whole
     * process lifetime.
     */
    private var sendUpdaterWakeUpCount = 0

    /**
     * Created in onCreate; every delayed post (wake-up retries, ACK retry and timeout,
     * held-receipt delivery) runs on the main thread through it.
     */
    private var handler: Handler? = null

    // State of the user_identified message waiting for the paired device's ACK
    private var pendingUserInteractionId: String? = null
    /**
     * The exact JSON that was sent, kept so userAckRetry can republish the identical payload with
     * the same interaction_id.
     */
    private var pendingUserData: String? = null
    /**
     * True only while a handshake started by sendUser is open.
     */
    private var pendingUserRequiresAck = false
    /**
     * Set by a matching ACK; the retry and the timeout runnables both check it.
     */
    private var pendingUserAcknowledged = false
    /**
     * Number of republishes done so far, which is also the index of the next delay in
     * USER_ACK_RETRY_DELAYS.
     */
    private var pendingUserAckRetries = 0

    /**
     * Filled line by line by populateNamesGender on a background thread, so the lists keep growing
     * after onCreate returns; index i of name_list pairs with index i of gender_list.
     */
    var name_list: MutableList<String> = ArrayList()
    var gender_list: MutableList<String> = ArrayList()

    override fun onCreate() {
        super.onCreate()
        Logger.info("Application started")
        // Device and REST client are initialised first because later steps read the device id and
        // call RestClient.getInstance().
        CurrentDevice.init(this)
        RestClient.init(this)
        TurnEventGate.postTurnOnOncePerBoot(this, "Application")
        // When authentication is lost, onboarding restarts on the main thread with a message built
        // from the reason.
        RestClient.setAuthenticationLostListener { reason ->
            Handler(Looper.getMainLooper()).post {
                OnBoardingActivity.start(this, userMessage(reason, this))
            }
        }

        NetworkInfos.init(this)
        // Power manager setup happens only on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            AttivitappPowerManager.init(this)
        }
        handler = Handler(Looper.getMainLooper())

        EmojiCompatHandler.initializeEmojiCompat(this)
        // The non-null assertion makes startup throw if the device id is still null after
        // CurrentDevice.init.
        FirebaseCrashlytics.getInstance().setUserId(CurrentDevice.getInstance().device_id!!)

        NewCrashHandlerContentProvider.initializeAfterFirebaseContentProvider(this, MainActivity::class.java)
        RootShell.isAvailable()

        // Observed for the whole process; every emission of true re-checks the updater app, and
        // false is ignored.
        StatusManager.isInternetAvailable.observeForever { it ->
            Logger.info("OBSERVE", "Application isInternetAvailable it=$it")
            if (it) {
                // If there is internet, force a check of the updater app
                UpdatesHandler.getInstance().checkUpdaterApp(this)
            }
        }

        // observeFirst reacts only to the first shop data: it sets the covers, creates the halt
        // timer and sends an initial ping.
        StatusManager.currentShopData.observeFirst { it ->
            Logger.info("OBSERVE", "Application getCurrentShopData it=$it")
            it?.setCurrentCovers(this)
            HaltTimer.getInstance(this)
            pingLorrerio()
        }

        // The predicate waits for the first true readiness value; the shop's token is read with a
        // non-null assertion, so shop data must already be set by then.
        StatusManager.isShopReady.observeFirst({ it -> it == true }) {
            // Sync background AblyService
            try {
                Logger.debug("<ably> AblyService startService from isShopReady")
                startService(
                    Intent(this, TabletAblyService::class.java)
                        .putExtra("ablyToken", StatusManager.currentShopData.value!!.ablyToken)
                )
            } catch (e: IllegalStateException) {
                // Android throws IllegalStateException when the app is not allowed to start a
                // service from the background; the failure is only logged and the service is not
                // started.
                e.printStackTrace()
            }
        }

        StatusManager.isOnboardingFinished.observeForever { it ->
            if (it == true && StatusManager.isShopReady.value == true) {
                // Opens only when onboarding finished and the shop is ready; NEW_TASK is required
                // when starting from an application context, and CLEAR_TASK replaces any existing
                // task.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        // set the new task and clear flags
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    or Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                )
            }
        }

        registerGcmMessages()
        // Power changes are logged as device events and forwarded through TabletDataHandler as a
        // PowerError payload: true on disconnect, false on connect.
        BatteryInfos.getInstance(this).addListener(object : BatteryInfos.PowerCallback {
            override fun onConnected() {
                DeviceEvents.powerConnected(this@AttivitApplication)
                TabletDataHandler.getInstance(this@AttivitApplication)
                    .sendData(Gson().toJson(PowerError(false)))
            }

            override fun onDisconnected() {
                DeviceEvents.powerDisconnected(this@AttivitApplication)
                TabletDataHandler.getInstance(this@AttivitApplication)
                    .sendData(Gson().toJson(PowerError(true)))
            }

            override fun onBatteryChanged(battery: Float, temperature: Float) {
                // A low-battery ping is posted only when batteryLevel returns true for this
                // reading.
                if(DeviceEvents.batteryLevel(this@AttivitApplication, battery)){
                    RestClient.getInstance().postPing(true, "battery_low")
                }
            }
        })
        BatteryProtectionController.init(this)
        checkAppVersion()
        sendUpdaterWakeUp()
        populateNamesGender()
        startLorrerioPingAlarm()
        handlePreloadCovers()
        // Routes data arriving on the realtime channel to TabletDataHandler.
        AblyHandler.getInstance(this).setDataHandler(TabletDataHandler.getInstance(this))

        // Reapplies the stored locale to the application context.
        LocaleHelper.setLocale(this, LocaleHelper.getLocale(this))
    }

    private fun handlePreloadCovers() {
        // Requests a download for every cover StatusManager returns, at startup.
        StatusManager.getCurrentCovers(this).forEach {
            AppImages.download(this, it)
        }
    }

    /**
     * On a rooted device, broadcasts a wake-up carrying the device id to the updater package.
     * Otherwise it retries every 10 s up to 10 times, so the last check runs about 100 s after the
     * first. After that, nothing is sent for the rest of the process.
     */
    fun sendUpdaterWakeUp() {
        if (RootShell.isAvailable()) { //device is rooted
            Logger.info("SEND INTENT_UPDATER_WAKE_UP")
            var intent = Intent("INTENT_UPDATER_WAKE_UP")
            intent.putExtra("device_id", CurrentDevice.getInstance().device_id)
            intent.setPackage("com.lorrerio.unipiazzapartnerupdater")
            sendBroadcast(intent)
        } else {
            // retry up to 10 times, every 10 seconds
            if (sendUpdaterWakeUpCount < 10) {
                sendUpdaterWakeUpCount++
                handler!!.postDelayed({ sendUpdaterWakeUp() }, 10000)
            }
        }
    }

    /**
     * Default -1 means a first launch also counts as an upgrade; the event is posted once, and the
     * stored code suppresses it until the version code changes again.
     */
    private fun checkAppVersion() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // check for an app upgrade
        if (pref.getInt("version_code", -1) != Version.getCode(this)) {
            pref.edit().putInt("version_code", Version.getCode(this)).apply()
            RestClient.getInstance().postEvent(Event(this, "upgrade", "app"))
        }
    }

    /**
     * Registers the remote command handlers with CommandsManager, plus a receiver for updater info
     * broadcasts that is exported so another app can reach it.
     */
    private fun registerGcmMessages() {
        CommandsManager.getInstance().addMessageType(ForcePing.getInstance())
        CommandsManager.getInstance().addMessageType(Reboot.getInstance())
        CommandsManager.getInstance().addMessageType(Update.getInstance())
        CommandsManager.getInstance().addMessageType(Message.getInstance())
        CommandsManager.getInstance().addMessageType(Logcat.getInstance())
        CommandsManager.getInstance().addMessageType(RemoveData.getInstance())
        CommandsManager.getInstance().addMessageType(UpdateProducts.getInstance())
        ContextCompat.registerReceiver(this, UpdaterInfoReceiver(), IntentFilter("INTENT_UPDATER_INFOS"), ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Live check-in cards; every relay method below iterates this list directly.
     */
    private val checkinCallbacks: MutableList<CheckinCallback> = mutableListOf()

    // A receipt that arrives while no check-in card is alive is held briefly
    // so it lands on the next card.
    private var heldReceipt: ReceiptResponse? = null
    /**
     * elapsedRealtime timestamp of when the receipt was held, used for the max-age check on
     * delivery.
     */
    private var heldReceiptAt: Long = 0
    /**
     * Guards heldReceipt and heldReceiptAt together so a reader never sees one updated without the
     * other.
     */
    private val heldReceiptLock = Any()

    fun addCheckinCallback(checkinCallback: CheckinCallback?) {
        // A null argument throws here; registration then immediately tries to hand a held receipt
        // to the new card.
        checkinCallbacks.add(checkinCallback!!)
        deliverHeldReceipt(checkinCallback)
    }

    /** Park a receipt that has no live card to show on. */
    private fun holdReceiptForTapp(receiptResponse: ReceiptResponse) {
        // A newer receipt replaces any held one; only the latest is kept.
        synchronized(heldReceiptLock) {
            heldReceipt = receiptResponse
            heldReceiptAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Takes and clears the held receipt in one locked step, so at most one card can receive it. A
     * stale receipt is dropped: held at 0 ms, a card registering at 16000 ms gets nothing, since
     * 16000 > 15000.
     */
    private fun deliverHeldReceipt(callback: CheckinCallback) {
        val held = synchronized(heldReceiptLock) {
            val receipt = heldReceipt ?: return
            heldReceipt = null
            if (SystemClock.elapsedRealtime() - heldReceiptAt > HELD_RECEIPT_MAX_AGE_MS) return
            receipt
        }
        // Deliver after a short delay, only if the callback is still registered.
        handler?.postDelayed({
            // A card removed during the delay does not receive the receipt, and the receipt is not
            // held again.
            if (checkinCallbacks.contains(callback)) {
                callback.onReceiptReceived(held)
            }
        }, HELD_RECEIPT_DELAY_MS)
    }

    fun removeCheckinCallback(checkinCallback: CheckinCallback?) {

        // Removing an unregistered or null callback has no effect.
        checkinCallbacks.remove(checkinCallback)
    }

    fun coinsPressed() {
        // Fans the coins-pressed action out to every registered card.
        for (callback in checkinCallbacks) {
            callback.onCoinsPressed()
        }
    }

    /**
     * Adds this device as recipient and cancels any earlier handshake before choosing a route.
     * Standalone devices search for the user over REST. Other devices publish the payload on the
     * realtime channel and queue a search job. For a paired device whose app code supports it, the
     * payload also gets an interaction_id and a handshake starts: first retry at 2 s, timeout at 8
     * s.
     */
    fun sendUser(data: String) {
        // Throws if data is not a JSON object.
        val jo = JsonParser().parse(data) as JsonObject
        jo.addProperty("recipient_id", CurrentDevice.getInstance().device_id)
        clearPendingUserInteraction()

        val shop = StatusManager.currentShopData.value
        // Without shop data the device is treated as not standalone.
        val isStandaloneDevice = shop?.isStandaloneDevice ?: false

        if (!isStandaloneDevice && pairedDeviceSupportsUserIdentifiedAck()) {
            pendingUserInteractionId = UUID.randomUUID().toString()
            pendingUserRequiresAck = true
            jo.addProperty("interaction_id", pendingUserInteractionId)
            pendingUserData = jo.toString()
            Logger.info("user_identified sent interaction_id=$pendingUserInteractionId")
            handler?.postDelayed(userAckRetry, USER_ACK_RETRY_DELAYS[0])
            handler?.postDelayed(userAckTimeout, USER_ACK_TIMEOUT_MS)
        }

        if (isStandaloneDevice) {
            RestClient.getInstance().getSearchUser(true, TabletDataHandler.getInstance(this))
        } else {
            AblyHandler.getInstance(this).publish(jo.toString())
            // POST TO LORRERIO
            // RESTQUEUE
            val job = PostSearchJob(null)
            // The search is queued in the persistent REST queue rather than posted directly.
            RestQueuePersistManager.getInstance(this).addSearch(job)
        }
    }

    /**
     * Credits the current user with the receipt, adjusts the wallet and subscription, persists the
     * user, then notifies every card.
     */
    fun receiptReceived(receiptResponse: ReceiptResponse) {

        val receiptCoins = receiptResponse.receipt_coins

        // In the pay-first setup, a receipt with no user or no live card to take it
        // is held until a check-in card comes alive.
        if ((CurrentUser.getInstance() == null || checkinCallbacks.isEmpty())
            && PayFirstFlow.expectsReceiptFeedback()) {
            // The receipt is still processed below when a user exists, so a user with no live card
            // is credited now and the next card receives the held copy.
            holdReceiptForTapp(receiptResponse)
        }
        if (CurrentUser.getInstance() != null) {
            // receipt_coins is added to both coins and unipoint; for example, 40 coins and 100
            // unipoint plus 5 become 45 and 105.
            CurrentUser.getInstance()!!.coins = CurrentUser.getInstance()!!.coins + receiptCoins
            CurrentUser.getInstance()!!.receipts_counter = CurrentUser.getInstance()!!.receipts_counter + 1
            CurrentUser.getInstance()!!.unipoint = CurrentUser.getInstance()!!.unipoint + receiptCoins
            if (receiptResponse.wallet_amount != null) {
                val wallet = CurrentUser.getInstance()!!.wallet
                wallet.current_balance =
                    (wallet.current_balance * 10 - receiptResponse.wallet_amount * 10) / 10
            }
            if (receiptResponse.subscription_id != null) {
                // Asserts that shop data exists and that the subscription id matches a shop
                // product; the user's matching product then gains that product's quantity.
                val shop: CurrentShop = StatusManager.currentShopData.value!!
                val subscription_product = shop.getSubscription_product(receiptResponse.subscription_id)
                val subscriptionProductUser = CurrentUser.getInstance()!!.getSubscription_product(subscription_product)
                subscriptionProductUser.addQuantity(subscription_product!!.quantity)
            }
            // With neither generated_at nor wallet_amount, last_receipt_at is stamped with the
            // current time in GMT with milliseconds; otherwise the response's last_receipt_at
            // wins, falling back to generated_at.
            if (receiptResponse.generated_at == null && receiptResponse.wallet_amount == null) {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"))
                CurrentUser.getInstance()!!.last_receipt_at = simpleDateFormat.format(Calendar.getInstance().time)
            } else {
                CurrentUser.getInstance()!!.last_receipt_at =
                    if (receiptResponse.last_receipt_at != null) receiptResponse.last_receipt_at else receiptResponse.generated_at
            }
            // Persists the updated user before the cards are notified.
            RealmManager.getInstance(applicationContext).addCurrentUser()

            // Cards are notified only when a current user exists; with none, the receipt is either
            // held or dropped.
            for (callback in checkinCallbacks) {
                callback.onReceiptReceived(receiptResponse)
            }
        }
    }

    /**
     * Public entry for prizes and promos; rightRedeemed shares the same private path.
     */
    fun prizeReceived(prize: PrizePost?, promo: PromoPost?) {
        prizeReceived(prize, promo, null)
    }

    fun rightRedeemed(redeemed: RightRedeemed) {
        prizeReceived(null, null, redeemed)
    }

    /**
     * The first non-null argument wins, in the order prize, promo, redeemed. Each of these
     * increments prizes_counter; a prize also deducts its coins, and a promo or right is removed
     * from the user. If all three are null, last_prize_at becomes an empty string. Every path
     * asserts that a current user exists.
     */
    private fun prizeReceived(prize: PrizePost?, promo: PromoPost?, redeemed: RightRedeemed?) {
        val generatedAt: String?
        if (prize != null) {
            CurrentUser.getInstance()!!.prizes_counter = CurrentUser.getInstance()!!.prizes_counter + 1
            // For example, 120 coins and a 50-coin prize leave 70.
            CurrentUser.getInstance()!!.coins = CurrentUser.getInstance()!!.coins - prize.prize_coins
            generatedAt = prize.generated_at
        } else if (promo != null) {
            CurrentUser.getInstance()!!.prizes_counter = CurrentUser.getInstance()!!.prizes_counter + 1
            CurrentUser.getInstance()!!.removeCampaign_promo_id(promo.product.id)
            generatedAt = promo.generated_at
        } else if (redeemed != null) {
            CurrentUser.getInstance()!!.prizes_counter = CurrentUser.getInstance()!!.prizes_counter + 1
            CurrentUser.getInstance()!!.removeRight(redeemed.right.id)
            generatedAt = redeemed.generated_at
        } else {
            generatedAt = ""
        }
        CurrentUser.getInstance()!!.last_prize_at = generatedAt

        RealmManager.getInstance(applicationContext).addCurrentUser()

        for (callback in checkinCallbacks) {
            // Cards receive the raw objects, so two of the three arguments are null.
            callback.onPrizeSent(prize, promo, redeemed)
        }
    }

    /**
     * Delivery hops to the main thread. On ConcurrentModificationException from the callback, it
     * posts the same delivery again, with no retry limit.
     */
    fun currentUserReceived(currentUser: CurrentUser?) {
        handler!!.post {
            try {
                if (mUserCallback != null) {
                    mUserCallback!!.success(currentUser)
                }
            } catch (e: java.util.ConcurrentModificationException) {
                e.printStackTrace()
                currentUserReceived(currentUser)
            }
        }
    }

    /**
     * Failure counterpart of currentUserReceived; the message passed is always an empty string.
     */
    fun currentUserErrorReceived(errCode: Int) {
        handler!!.post {
            try {
                if (mUserCallback != null) {
                    mUserCallback!!.failure(errCode, "")
                }
            } catch (e: java.util.ConcurrentModificationException) {
                e.printStackTrace()
                currentUserErrorReceived(errCode)
            }
        }
    }

    fun prizeCancelled(prizeCancelled: PrizeCancelled) {
        for (callback in checkinCallbacks) {
            callback.onPrizeCancelled(prizeCancelled.getPrizePost())
        }
    }

    fun closeTransaction(close: CloseTransaction) {
        // An action_pending close goes to onStayReceipt and any other close goes to onClose; a
        // card never gets both for one close.
        if (close.isAction_pending) {
            for (callback in checkinCallbacks) {
                callback.onStayReceipt(close)
            }
        } else {
            for (callback in checkinCallbacks) {
                callback.onClose(close)
            }
        }
    }

    fun setUserCallback(callback: GenericCallback<CurrentUser>) {
        mUserCallback = callback
    }

    fun removeUserCallback() {
        mUserCallback = null
    }

    /**
     * Always returns true. Only an ACK whose id matches the open interaction closes the handshake
     * and cancels its retry and timeout. Mismatched ids, including any that arrive after the
     * timeout, are only logged.
     */
    fun onUserIdentifiedAck(interactionId: String): Boolean {
        if (interactionId != pendingUserInteractionId) {
            Logger.info("Ignoring stale user_identified ACK interaction_id=$interactionId")
            return true
        }

        Logger.info("user_identified ACK received interaction_id=$interactionId")
        pendingUserAcknowledged = true
        clearPendingUserInteraction()
        return true
    }

    /**
     * Returns false without shop data, without a paired device id, or when that id is not in the
     * shop's device list. A missing app_code counts as 0, so such devices never get the handshake.
     */
    private fun pairedDeviceSupportsUserIdentifiedAck(): Boolean {
        val shop = StatusManager.currentShopData.value ?: return false
        val pairedDeviceId = shop.pairedDevice ?: return false
        val pairedDevice = shop.devices.firstOrNull { it.device_id == pairedDeviceId } ?: return false
        // Paired devices acknowledge user_identified from app code 179 on
        return (pairedDevice.app_code ?: 0) >= 179
    }

    /**
     * Cancels both scheduled runnables and resets every handshake field; runs at the start of each
     * sendUser, on a matching ACK and on timeout.
     */
    private fun clearPendingUserInteraction() {
        handler?.removeCallbacks(userAckTimeout)
        handler?.removeCallbacks(userAckRetry)
        pendingUserInteractionId = null
        pendingUserRequiresAck = false
        pendingUserAcknowledged = false
        pendingUserData = null
        pendingUserAckRetries = 0
    }

    /**
     * Fires 8 s after sendUser. If the handshake is still open without an ACK, it is closed and
     * the paired device's presence is forced to lost.
     */
    private val userAckTimeout = Runnable {
        val interactionId = pendingUserInteractionId ?: return@Runnable
        if (!pendingUserAcknowledged) {
            Logger.error("user_identified ACK timeout interaction_id=$interactionId")
            clearPendingUserInteraction()
            AblyHandler.getInstance(this).forcePairedDevicePresenceLost()
        }
    }

    /**
     * First run 2 s after sending: retries go from 0 to 1, the payload is republished and the next
     * run comes 3 s later. On the second run, retries go from 1 to 2 and getOrNull(2) is null, so
     * nothing more is posted. The payload therefore goes out at 0, 2 and 5 s, all before the 8 s
     * timeout.
     */
    private val userAckRetry = object : Runnable {
        override fun run() {
            val interactionId = pendingUserInteractionId ?: return
            val data = pendingUserData ?: return
            if (pendingUserRequiresAck && !pendingUserAcknowledged && pendingUserAckRetries < USER_ACK_RETRY_DELAYS.size) {
                pendingUserAckRetries++
                Logger.info("Retrying user_identified interaction_id=$interactionId attempt=$pendingUserAckRetries")
                AblyHandler.getInstance(this@AttivitApplication).publish(data)
                USER_ACK_RETRY_DELAYS.getOrNull(pendingUserAckRetries)?.let { handler?.postDelayed(this, it) }
            }
        }
    }

    fun startLorrerioPingAlarm() {
        // Schedules the repeating alarm with AlarmReceiver as its target.
        PingAlarm.start(this, AlarmReceiver::class.java)
    }

    /**
     * Reschedules the ping alarm and pings on every tick
     */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Each tick schedules the following one itself before pinging; the cast requires the
            // process's application to be AttivitApplication.
            PingAlarm.scheduleNext(context, AlarmReceiver::class.java)
            (context.applicationContext as AttivitApplication).pingLorrerio()
        }
    }

    /**
     * Parses each line by splitting at the first comma, then keeping the text after the first
     * colon of each half. For example, {"a":"x","b":"y"}, gives the halves {"a":"x" and "b":"y"},
     * which yield x and y once quotes, braces, commas and brackets are stripped.
     */
    private fun populateNamesGender() {
        Thread {
            val reader = BufferedReader(
                InputStreamReader(
                    resources.openRawResource(
                        R.raw.dizionario_nomi
                    )
                )
            )
            var line: String?
            try {
                // The also block stores each line before the null check, so the loop ends at end
                // of stream.
                while (reader.readLine().also { line = it } != null) {
                    val sep = line!!.split(",".toRegex(), limit = 2).toTypedArray()
                    val sepName = sep[0].split(":".toRegex(), limit = 2).toTypedArray()
                    name_list.add(sepName[1].replace("\"", "").replace("{", "").replace("}", ""))
                    val sepGender = sep[1].split(":".toRegex(), limit = 2).toTypedArray()
                    gender_list.add(sepGender[1].replace("\"", "").replace("{", "").replace("}", "").replace(",", "").replace("]", ""))
                }
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    fun pingLorrerio() {
        // Runs on the shared single-thread executor, so pings are serialized. If the realtime
        // connection is up and this device is not present, presence is set before the ping is
        // posted.
        AppExecutors.getSingleThreadExecutor().execute {
            val ably = AblyHandler.getInstance(this)
            if (ably.isConnected) {
                val devId = CurrentDevice.getInstance().device_id
                if (!ably.isDevicePresence(devId)) {
                    ably.setPresence(devId)
                }
            }

            RestClient.getInstance().postPing(false)
        }
    }

    companion object {
        /**
         * The timeout is measured from sendUser; retry delays are indexed by attempt number, with
         * 2 s before the first retry and 3 s between the first and second.
         */
        private const val USER_ACK_TIMEOUT_MS = 8000L
        private val USER_ACK_RETRY_DELAYS = longArrayOf(2000L, 3000L)

        /**
         * Wait before handing a held receipt to a newly registered card.
         */
        private const val HELD_RECEIPT_DELAY_MS = 300L

        /**
         * Held receipts older than this are discarded on delivery rather than shown.
         */
        private const val HELD_RECEIPT_MAX_AGE_MS = 15000L

        /**
         * Random text to show during user selection
         */
        private val RANDOM_SEARCH_TEXTS = intArrayOf(
            R.string.random_search_text1,
            R.string.random_search_text2,
            R.string.random_search_text3,
            R.string.random_search_text4,
            R.string.random_search_text5,
            R.string.random_search_text6,
            R.string.random_search_text7,
            R.string.random_search_text8,
            R.string.random_search_text9,
            R.string.random_search_text10,
            R.string.random_search_text11,
            R.string.random_search_text12,
            R.string.random_search_text13,
            R.string.random_search_text14,
            R.string.random_search_text15,
            R.string.random_search_text16,
            R.string.random_search_text17,
            R.string.random_search_text18,
            R.string.random_search_text19,
            R.string.random_search_text20,
            R.string.random_search_text21,
            R.string.random_search_text22,
            R.string.random_search_text23,
            R.string.random_search_text24,
            R.string.random_search_text25,
            R.string.random_search_text26,
            R.string.random_search_text27,
            R.string.random_search_text28,
            R.string.random_search_text29,
            R.string.random_search_text30,
            R.string.random_search_text31,
            R.string.random_search_text32
        )

        /**
         * Get a random search text resource ID for displaying during user selection
         */
        fun randomSearchTextRes(): Int {
            // nextInt is bounded by the array size, so the index stays in 0..31 and each of the 32
            // ids is equally likely.
            return RANDOM_SEARCH_TEXTS[Random().nextInt(RANDOM_SEARCH_TEXTS.size)]
        }
    }

}
