/*
 * Routes realtime JSON messages for the tablet: each overridden is* check lets the
 * DataActionHandler base class parse a message and, when it matches, passes the result on to the
 * AttivitApplication, to a broadcast limited to this package, or to a new activity. Outgoing
 * requests are serialized with Gson and go through sendData. sendData publishes over AblyHandler
 * unless the current shop is a standalone device. On a standalone device the message is handled
 * locally: the REST client is called and its responses are fed back through isReceipt and isUser,
 * as if they had arrived from the channel. A single instance is shared through getInstance, and
 * mContext must be the AttivitApplication for the casts here to succeed.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.PayFirstActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.communications.DataActionHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.restlibrary.model.PrizeCancelled
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.ReplacePass
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.model.Socket.PayFirstPending
import com.lorrerio.restlibrary.model.SubscriptionProduct
import com.lorrerio.restlibrary.model.SubscriptionProductPost
import com.lorrerio.restlibrary.model.UpgradeCommand
import com.lorrerio.restlibrary.model.WalletGiftcardPost
import com.lorrerio.restlibrary.model.WalletPost
import com.lorrerio.restlibrary.model.WalletUser
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger

class TabletDataHandler (context: Context): DataActionHandler(context) {
    /**
     * Sets the base class field mContext from the constructor argument, so every cast to
     * AttivitApplication below depends on the application context being the one passed in.
     */
    init {
        mContext = context
    }

    /**
     * The caller's callback is never used. The base parse result always goes to the application:
     * success goes to currentUserReceived, and failure goes to currentUserErrorReceived with only
     * the code, dropping the message. The return value is the base check's own result.
     */
    override fun isUser(jsonObject: JsonObject, callback: GenericCallback<CurrentUser>?): Boolean {

        return super.isUser(jsonObject, object : GenericCallback<CurrentUser> {
            override fun success(result: CurrentUser) {
                (mContext as AttivitApplication).currentUserReceived(result)
            }

            override fun failure(error_code: Int, message: String) {
                (mContext as AttivitApplication).currentUserErrorReceived(error_code)
            }
        })
    }

    /**
     * Starts at most one Pay First flow at a time. When PayFirstFlow.start returns false, a flow
     * is already running, so the screen is not opened again; the parsed message is still returned,
     * so the caller treats it as handled.
     */
    override fun isPayFirstPending(jsonObject: JsonObject): PayFirstPending? {
        val payFirstPending = super.isPayFirstPending(jsonObject)
        if (payFirstPending == null) return null

        if (!PayFirstFlow.start(payFirstPending)) {
            Logger.info("Pay First pending_id=${payFirstPending.pending_id} ignored: a flow is already active")
            return payFirstPending
        }

        // NEW_TASK is required because mContext is not an activity. If the start throws, the flow
        // is ended without a customer, so a later pending message can start a new one.
        try {
            mContext.startActivity(
                Intent(mContext, PayFirstActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: RuntimeException) {
            Logger.error("Pay First screen not started: ${e.message}")
            PayFirstFlow.endWithoutCustomer(mContext)
            return payFirstPending
        }

        // After PAY_FIRST_LAUNCH_TIMEOUT_MILLIS (5000 ms) on the main thread,
        // PayFirstFlow.endIfNeverOpened checks this pending_id. Any string it hands back to the
        // lambda is sent out through sendData.
        Handler(Looper.getMainLooper()).postDelayed({
            PayFirstFlow.endIfNeverOpened(payFirstPending.pending_id) { sendData(it) }
        }, PAY_FIRST_LAUNCH_TIMEOUT_MILLIS)

        return payFirstPending
    }

    /**
     * Returns true only when user_identified_ack is true, and a missing key counts as false. With
     * an interaction_id, the result comes from the application's onUserIdentifiedAck; without one,
     * the ack is still reported as handled.
     */
    override fun isUserIdentifiedAck(jsonObject: JsonObject): Boolean {
        val userIdentifiedAck =
            jsonObject.get("user_identified_ack")?.asBoolean ?: false
        if (userIdentifiedAck) {
            val interactionId = jsonObject.get("interaction_id")?.asString
            return if (interactionId != null) {
                (mContext as AttivitApplication).onUserIdentifiedAck(interactionId)
            } else {
                true
            }
        }
        return false
    }

    /**
     * Passes a parsed receipt to the application and returns it unchanged; null means the message
     * was not a receipt.
     */
    override fun isReceipt(jsonObject: JsonObject): ReceiptResponse? {
        return super.isReceipt(jsonObject)?.also {
            (mContext as AttivitApplication).receiptReceived(it)
        }
    }

    /**
     * Calls coinsPressed on the application only when the base check recognises a coins message.
     */
    override fun isCoins(jsonObject: JsonObject): Boolean {
        if(super.isCoins(jsonObject)){
            (mContext as AttivitApplication).coinsPressed()
        }
        return super.isCoins(jsonObject)
    }

    /**
     * A GenericError whose isError flag is false is reported as null, meaning not an error. Real
     * errors are broadcast as ACTION_ERROR to this package, carrying error_code only when one is
     * present.
     */
    override fun isError(read: JsonObject): GenericError<*>? {
        val genericError = super.isError(read)
        if (genericError != null && genericError.isError) {
            Logger.info("ISERROR code=" + genericError.error_code)
            val broadcastIntent = Intent("ACTION_ERROR")
            if (genericError.error_code != null)
                broadcastIntent.putExtra("error_code", genericError.error_code)

            broadcastIntent.setPackage(mContext.packageName);
            mContext.sendBroadcast(broadcastIntent)
            return genericError
        } else {
            return null
        }
    }

    /**
     * The base result decides whether this is a cancellation. The application, however, receives a
     * fresh PrizeCancelled parsed by Gson from the whole message, while the base result is what
     * gets returned.
     */
    override fun isPrizeDeleted(read: JsonObject): PrizeCancelled? {
        val prizeCancelled = super.isPrizeDeleted(read)
        if (prizeCancelled != null) {
            (mContext as AttivitApplication).prizeCancelled(
                Gson().fromJson(read, PrizeCancelled::class.java)
            )
        }
        return prizeCancelled
    }

    /**
     * Follows the same pattern as isPrizeDeleted: the application gets a CloseTransaction parsed
     * anew from the raw message.
     */
    override fun isCloseTransaction(read: JsonObject): CloseTransaction? {
        val closeTransaction = super.isCloseTransaction(read)
        if (closeTransaction!=null){
            (mContext as AttivitApplication)
                .closeTransaction(Gson().fromJson(read,CloseTransaction::class.java))
        }
        return closeTransaction
    }

    /**
     * Broadcasts the post under subscription_prod_post and then records its subscription_id on the
     * current user. The !! means a CurrentUser instance must already exist when such a message
     * arrives.
     */
    override fun isSubscriptionProductPost(jsonObject: JsonObject): SubscriptionProductPost? {
        val productPost = super.isSubscriptionProductPost(jsonObject)
        if(productPost != null) {
            val broadcastIntent = Intent("ACTION_SUBSCRIPTION_POST_RECEIVER")
            broadcastIntent.putExtra("subscription_prod_post",productPost)
            broadcastIntent.setPackage(mContext.packageName);
            mContext.sendBroadcast(broadcastIntent)

            // per salvare a parte indipendentemente
            CurrentUser.getInstance()!!.addNewSubscription_products(productPost.subscription_id)
        }

        return productPost
    }

    override fun isWalletUser(jsonObject: JsonObject): WalletUser? {
        val mWalletUser = super.isWalletUser(jsonObject)

        if(mWalletUser != null){
            // The wallet is updated before the broadcast, which carries no extras, so receivers
            // see the new balance and expiry when they read CurrentUser.
            CurrentUser.getInstance()!!.addNewOrUpdateWallet(mWalletUser.current_balance, mWalletUser.expire_at)
            val broadcastIntent = Intent("ACTION_WALLET_POST_RECEIVER")
            broadcastIntent.setPackage(mContext.packageName)
            mContext.sendBroadcast(broadcastIntent)
        }

        return mWalletUser
    }

    /**
     * Forwards the parsed giftcard post in the giftcard extra to receivers in this package.
     */
    override fun isWalletGiftcardPost(jsonObject: JsonObject): WalletGiftcardPost? {
        val postRes = super.isWalletGiftcardPost(jsonObject)
        if (postRes != null) {
            val broadcastIntent = Intent("ACTION_WALLET_GIFTCARD_POST_RECEIVER")
            broadcastIntent.putExtra("giftcard",postRes)
            broadcastIntent.setPackage(mContext.packageName)
            mContext.sendBroadcast(broadcastIntent)
        }
        return postRes
    }

    /**
     * An upgrade command replaces the whole task: CLEAR_TASK together with NEW_TASK removes the
     * activities already open and leaves only MessageDialogActivity. That dialog shows the
     * update_app text, with hard_block and internal_update set.
     */
    override fun isUpgradeCommand(jsonObject: JsonObject): UpgradeCommand? {
        val command = super.isUpgradeCommand(jsonObject)
        if (command != null) {
            val intent = Intent(mContext, MessageDialogActivity::class.java)
            intent.putExtra("message", mContext.getString(R.string.update_app))
            intent.putExtra("hard_block", true)
            intent.putExtra("internal_update", true)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mContext.startActivity(intent)
        }
        return command
    }

    /**
     * The transport is chosen on every call. A standalone shop never publishes; any other shop, or
     * no shop data yet, publishes the JSON over AblyHandler.
     */
    override fun sendData(data: String) {
        val currentShop = com.lorrerio.restlibrary.communications.StatusManager.getCurrentShopData().value

        if (currentShop != null && currentShop.isStandaloneDevice) {
            handleStandalone(data)
        } else {
            AblyHandler.getInstance(mContext).publish(data)
        }
    }

    /**
     * JSON that is not an object is dropped. Each of the three steps decides for itself whether
     * the object applies, so one message can trigger more than one of them.
     */
    private fun handleStandalone(data: String) {
        val parsed = JsonParser.parseString(data)
        val jsonObject = parsed as? JsonObject ?: return

        postStandaloneReceipt(jsonObject)
        postStandaloneReplacePass(jsonObject)
        isUser(jsonObject, null)
    }

    /**
     * Only objects carrying user_id, generated_at and amount are posted as receipts. On success
     * the response is turned back into a JsonObject and run through isReceipt, so the application
     * hears about it as if it had come from the channel; failures are only logged.
     */
    private fun postStandaloneReceipt(jsonObject: JsonObject) {
        val postReceipt = if (jsonObject.has("user_id")
            && jsonObject.has("generated_at")
            && jsonObject.has("amount")
        ) {
            Gson().fromJson(jsonObject, ReceiptPost::class.java)
        } else {
            null
        } ?: return

        RestClient.getInstance().postReceipts(postReceipt, object : GenericCallback<ReceiptResponse> {
            override fun success(response: ReceiptResponse) {
                val json = JsonParser.parseString(Gson().toJson(response)) as JsonObject
                isReceipt(json)
            }

            override fun failure(error_code: Int?, message: String?) {
                Logger.info("Standalone receipt failed error_code=$error_code")
            }
        })
    }

    private fun postStandaloneReplacePass(jsonObject: JsonObject) {
        // The base isReplacePass decides whether this message is a replace-pass request.
        val replacePass = isReplacePass(jsonObject) ?: return

        RestClient.getInstance().postReplacePass(replacePass, object : GenericCallback<CurrentUser> {
            override fun success(response: CurrentUser) {
                // With no current user nothing happens. Otherwise the user is flagged as merged
                // and no longer merging, then serialized and passed through isUser, so the
                // application receives the updated state.
                val currentUser = CurrentUser.getInstance() ?: return
                currentUser.setMerging(false)
                currentUser.setMerged(true)

                val userJson = JsonParser.parseString(Gson().toJson(currentUser)) as JsonObject
                isUser(userJson, null)
            }

            override fun failure(error_code: Int?, message: String?) {
                Logger.info("Standalone replace pass failed error_code=$error_code")
            }
        })
    }

    /**
     * Like the other send methods below, this serializes a request model with Gson and routes it
     * through sendData, so the shop type decides between channel and local handling.
     */
    fun sendWalletRequest(amount: Int?) {
        val postData = Gson().toJson(WalletPost(amount))
        sendData(postData)
    }

    fun sendGiftcardRequest(amount: Int?, data: Pass?) {
        val postData = Gson().toJson(WalletGiftcardPost(amount, data))
        sendData(postData)
    }

    /* Serializes the gift information and sends it */
    fun sendGift(prizePost: PrizePost?) {
        val postData = Gson().toJson(prizePost)
        sendData(postData)
    }

    /* Serializes the subscription information and sends it */
    fun sendSubscription(subscriptionProduct: SubscriptionProduct?) {
        val postData = Gson().toJson(subscriptionProduct)
        sendData(postData)
    }

    fun sendPromo(promoPost: PromoPost?) {
        val postData = Gson().toJson(promoPost)
        sendData(postData)
    }

    fun sendRightRedeemed(rightRedeemed: RightRedeemed) {
        val postData = Gson().toJson(rightRedeemed)
        sendData(postData)
    }
    /**
     * Empty override, so this base class hook does nothing on the tablet.
     */
    override fun checkForBootActivityStarted() {
    }

    companion object{
        private val PAY_FIRST_LAUNCH_TIMEOUT_MILLIS = 5_000L
        /**
         * getInstance builds the handler on first use with the context given then, and later calls
         * ignore their context argument.
         */
        private var instance: TabletDataHandler? = null
        @JvmStatic
        fun getInstance(context: Context): TabletDataHandler {
            if (instance == null) {
                instance = TabletDataHandler(context)
            }
            return instance!!
        }
    }
}
