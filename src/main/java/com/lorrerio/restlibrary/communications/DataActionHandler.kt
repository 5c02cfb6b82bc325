/*
 * Base of the realtime data handlers. AblyHandler runs every "data" message through the is*
 * checks below, in its own order, until one claims it. Each check recognises its message by the
 * keys that only that message carries, parses it with Gson and acts on it (CurrentUser updates and
 * broadcasts limited to this package); a check returns null or false when the message is not its
 * own or cannot be parsed, so a malformed message never stops the chain with an exception.
 * Subclasses add what their app does with a message and how data is sent (sendData), and hear when
 * the paired device's presence comes (newPresence) or goes (presenceLost).
 */
package com.lorrerio.restlibrary.communications

import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.lorrerio.restlibrary.LorrerioParams
import com.lorrerio.restlibrary.attivitapp.realm.RealmManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.GiftcardPass
import com.lorrerio.restlibrary.model.PrizeCancelled
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.ReplacePass
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.AutoConv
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
import com.lorrerio.restlibrary.events.DeviceEvents

abstract class DataActionHandler(context: Context) {

    /**
     * The application context the handler broadcasts and starts activities from.
     */
    protected var mContext: Context = context

    /** Publishes a JSON message to the paired device (or handles it locally). */
    abstract fun sendData(data: String)

    /** Called once the paired device is present, after the paired state is set. */
    abstract fun checkForBootActivityStarted()

    /** The paired device is on the channel: the device counts as paired (a linked event follows). */
    open fun newPresence() {
        Logger.info("DataActionHandler newPresence")
        StatusManager.updateIsPaired(true)
        DeviceEvents.linked(mContext, true)
        checkForBootActivityStarted()
    }

    /**
     * The paired device left (after AblyHandler's debounce): the device is no longer paired (a
     * linked event follows).
     */
    open fun presenceLost() {
        Logger.info("DataActionHandler presenceLost")
        StatusManager.updateIsPaired(false)
        DeviceEvents.linked(mContext, false)
    }

    open fun isPayFirstPending(jsonObject: JsonObject): PayFirstPending? =
        PayFirstPending.from(jsonObject)

    /** The paired device acknowledged a user_identified message. */
    open fun isUserIdentifiedAck(jsonObject: JsonObject): Boolean =
        isTrue(jsonObject, "user_identified_ack")

    /**
     * A user_identified message carrying an interaction_id asks for an ACK: it is answered at once
     * to the device that sent it (its recipient_id). The message still carries the user, so false
     * lets the chain go on to isUser.
     */
    open fun isUserIdentifiedAckRequest(jsonObject: JsonObject): Boolean {
        val interactionId = stringOf(jsonObject, "interaction_id") ?: return false
        if (jsonObject.has("user_identified_ack")) return false
        val ack = JsonObject()
        ack.addProperty("user_identified_ack", true)
        ack.addProperty("interaction_id", interactionId)
        stringOf(jsonObject, "recipient_id")?.let { ack.addProperty("recipient_id", it) }
        Logger.info("user_identified ACK sent interaction_id=$interactionId")
        sendData(ack.toString())
        return false
    }

    open fun isAutoconv(jsonObject: JsonObject): AutoConv? =
        if (jsonObject.has("autoconv")) parse(jsonObject, AutoConv::class.java) else null

    /**
     * A close that keeps the transaction pending (action_pending) is also broadcast as
     * ACTION_CLOSE_ACTION_PENDING.
     */
    open fun isCloseTransaction(read: JsonObject): CloseTransaction? {
        if (!jsonHas(read, "close_transaction")) return null
        val close = parse(read, CloseTransaction::class.java) ?: return null
        if (close.isAction_pending) broadcast(Intent(LorrerioParams.ACTION_CLOSE_ACTION_PENDING))
        return close
    }

    /**
     * A serialized CurrentUser (it has id and first_name). It becomes the current user, callback
     * hears it, and ACTION_CURR_USER_UPDATED tells the open screens. A user with the id of the
     * current one is an update of it (update_from_previous); a user read from the cache never
     * replaces one that came from the network (each search starts from a cached one). A user that
     * cannot be parsed is a failure of the callback.
     */
    open fun isUser(jsonObject: JsonObject, callback: GenericCallback<CurrentUser>?): Boolean {
        if (!jsonObject.has("id") || !jsonObject.has("first_name")) return false
        val previous = CurrentUser.getInstance()
        // the flag travels in the parsed copy, the message itself is left as it came
        val marked = jsonObject.deepCopy()
        // The tablet's own search (a blank user marked from_cache) is answered from the customer
        // cache, or waits for the network when the pass or phone is not cached; any other user is
        // the network's answer.
        if (isTrue(marked, "from_cache") && stringOf(marked, "id").isNullOrEmpty()) {
            val cached = RealmManager.getInstance(mContext).getUser(stringOf(marked, "pass"), stringOf(marked, "phone")) ?: return true
            Gson().toJsonTree(cached).asJsonObject.entrySet().forEach { (key, value) -> marked.add(key, value) }
        } else marked.addProperty("from_network", true)
        marked.addProperty("update_from_previous",
            previous != null && !previous.id.isNullOrEmpty() && previous.id == stringOf(marked, "id"))
        val user = parse(marked, CurrentUser::class.java)
        if (user == null) {
            callback?.failure(0, "user not readable")
            return true
        }
        if (previous != null && user.isFrom_cache && !previous.isFrom_cache) {
            Logger.info("cached user ignored, the network one is kept id=" + previous.id)
            return true
        }
        CurrentUser.copy(user)
        callback?.success(CurrentUser.getInstance())
        broadcast(Intent(LorrerioParams.ACTION_CURR_USER_UPDATED))
        return true
    }

    /** A right redeemed for the current user is taken off its rights. */
    open fun isRightRedeemed(jsonObject: JsonObject): RightRedeemed? {
        if (!isTrue(jsonObject, "right_redeemed")) return null
        val redeemed = parse(jsonObject, RightRedeemed::class.java) ?: return null
        if (redeemed.right == null) return null
        updateCurrentUser(redeemed.user_id, redeemed.generated_at) { it.removeRight(redeemed.right.id) }
        return redeemed
    }

    /** A prize (not cancelled) taken by the current user costs its coins. */
    open fun isPrize(jsonObject: JsonObject): PrizePost? {
        if (!jsonObject.has("prize_coins") || !jsonObject.has("product_id") || isTrue(jsonObject, "cancelled")) return null
        val prize = parse(jsonObject, PrizePost::class.java) ?: return null
        updateCurrentUser(prize.user_id, prize.generated_at) { it.coins = it.coins - prize.prize_coins }
        return prize
    }

    /**
     * The power state of the other device: true when its power was disconnected. It is broadcast
     * as ACTION_POWER_ERROR with the value under "power_error".
     */
    open fun isPowerError(jsonObject: JsonObject): Boolean? {
        val value = primitive(jsonObject, "power_error") ?: return null
        if (!value.isBoolean) return null
        broadcast(Intent(LorrerioParams.ACTION_POWER_ERROR).putExtra("power_error", value.asBoolean))
        return value.asBoolean
    }

    open fun isReplacePass(jsonObject: JsonObject): ReplacePass? =
        if (jsonHas(jsonObject, "replace_pass")) parse(jsonObject, ReplacePass::class.java) else null

    /** The shop's side started typing the amount: "coins_pressed". */
    open fun isCoins(jsonObject: JsonObject): Boolean = isTrue(jsonObject, "coins_pressed")

    /** A promo taken by the current user is no longer offered to it. */
    open fun isPromo(jsonObject: JsonObject): PromoPost? {
        if (!jsonObject.has("product") || !jsonObject.has("type") || !jsonObject.has("user_id")) return null
        val promo = parse(jsonObject, PromoPost::class.java) ?: return null
        if (promo.product == null) return null
        updateCurrentUser(promo.user_id, promo.generated_at) { it.removeCampaign_promo_id(promo.product.id) }
        return promo
    }

    /** A prize cancelled by the shop's side: "prize_cancelled". */
    open fun isPrizeDeleted(read: JsonObject): PrizeCancelled? =
        if (jsonHas(read, "prize_cancelled")) parse(read, PrizeCancelled::class.java) else null

    /**
     * A receipt registered for the customer ("receipt_coins"), broadcast as ACTION_RECEIPT_EVENT
     * with the coins under EXTRA_RECEIPT_AMOUNT.
     */
    open fun isReceipt(jsonObject: JsonObject): ReceiptResponse? {
        if (!jsonObject.has("receipt_coins")) return null
        val receipt = parse(jsonObject, ReceiptResponse::class.java) ?: return null
        broadcast(Intent(LorrerioParams.ACTION_RECEIPT_EVENT).putExtra(LorrerioParams.EXTRA_RECEIPT_AMOUNT, receipt.receipt_coins))
        return receipt
    }

    /**
     * The cash register printed a bill ("rch_receipt" with its amount): broadcast as
     * ACTION_RCH_RECEIPT_EVENT with the amount under EXTRA_RCH_RECEIPT_AMOUNT.
     */
    open fun isRchReceiptEvent(jsonObject: JsonObject): Double? {
        if (!isTrue(jsonObject, "rch_receipt")) return null
        val amount = primitive(jsonObject, "amount")?.takeIf { it.isNumber }?.asDouble ?: return null
        broadcast(Intent(LorrerioParams.ACTION_RCH_RECEIPT_EVENT).putExtra(LorrerioParams.EXTRA_RCH_RECEIPT_AMOUNT, amount))
        return amount
    }

    /** An error answer ("error" and/or "error_code"). */
    open fun isError(read: JsonObject): GenericError<*>? =
        if (read.has("error") || read.has("error_code")) parse(read, GenericError::class.java) else null

    /** The paired device received a newly registered user: "user_received". */
    open fun isUserReceived(jsonObject: JsonObject): Boolean = isTrue(jsonObject, "user_received")

    /**
     * A subscription product asked for (it has coins_per_product and quantity), broadcast as
     * ACTION_SUBSCRIPTION_RECEIVER with the product under "subscription_product".
     */
    open fun isSubscriptionProduct(jsonObject: JsonObject): SubscriptionProduct? {
        if (!jsonObject.has("coins_per_product") || !jsonObject.has("quantity")) return null
        val product = parse(jsonObject, SubscriptionProduct::class.java) ?: return null
        broadcast(Intent(LorrerioParams.ACTION_SUBSCRIPTION_RECEIVER).putExtra("subscription_product", product))
        return product
    }

    /** A subscription bought: "subscription_id" with "subscription_post". */
    open fun isSubscriptionProductPost(jsonObject: JsonObject): SubscriptionProductPost? =
        if (jsonHas(jsonObject, "subscription_post") && jsonObject.has("subscription_id"))
            parse(jsonObject, SubscriptionProductPost::class.java) else null

    /** A wallet top-up asked for: "wallet" true with an amount. */
    open fun isWalletPost(jsonObject: JsonObject): WalletPost? =
        if (isTrue(jsonObject, "wallet") && jsonObject.has("amount")) parse(jsonObject, WalletPost::class.java) else null

    /** The wallet of the user after a top-up: "current_balance". */
    open fun isWalletUser(jsonObject: JsonObject): WalletUser? =
        if (jsonObject.has("current_balance")) parse(jsonObject, WalletUser::class.java) else null

    /** A giftcard bought: "giftcard" true with an amount. */
    open fun isWalletGiftcardPost(jsonObject: JsonObject): WalletGiftcardPost? =
        if (isTrue(jsonObject, "giftcard") && jsonObject.has("amount")) parse(jsonObject, WalletGiftcardPost::class.java) else null

    /** A giftcard linked to a new pass: "giftcard_pass". */
    open fun isGiftcardPass(jsonObject: JsonObject): GiftcardPass? =
        if (jsonHas(jsonObject, "giftcard_pass")) parse(jsonObject, GiftcardPass::class.java) else null

    /** The server requires this app to be upgraded: "upgrade_command". */
    open fun isUpgradeCommand(jsonObject: JsonObject): UpgradeCommand? =
        if (jsonHas(jsonObject, "upgrade_command")) parse(jsonObject, UpgradeCommand::class.java) else null

    /**
     * Applies a change to the current user when the message is about it, stamps last_prize_at and
     * tells the open screens.
     */
    private fun updateCurrentUser(userId: String?, generatedAt: String?, change: (CurrentUser) -> Unit) {
        val user = CurrentUser.getInstance() ?: return
        if (userId == null || userId != user.id) return
        change(user)
        user.prizes_counter = user.prizes_counter + 1
        user.last_prize_at = generatedAt
        broadcast(Intent(LorrerioParams.ACTION_CURR_USER_UPDATED))
    }

    protected fun broadcast(intent: Intent) {
        intent.setPackage(mContext.packageName)
        mContext.sendBroadcast(intent)
    }

    companion object {
        private val gson = Gson()

        /** Gson's parse, with null for a message whose values don't fit the model. */
        private fun <T> parse(jsonObject: JsonObject, type: Class<T>): T? =
            try {
                gson.fromJson(jsonObject, type)
            } catch (e: JsonParseException) {
                Logger.error("message not readable as " + type.simpleName + ": " + e.message)
                null
            } catch (e: RuntimeException) {
                // NumberFormatException, IllegalStateException from a value of another JSON type
                Logger.error("message not readable as " + type.simpleName + ": " + e.message)
                null
            }

        private fun primitive(jsonObject: JsonObject, key: String) =
            jsonObject.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

        private fun stringOf(jsonObject: JsonObject, key: String): String? =
            primitive(jsonObject, key)?.takeIf { it.isString }?.asString

        private fun isTrue(jsonObject: JsonObject, key: String): Boolean =
            primitive(jsonObject, key)?.let { it.isBoolean && it.asBoolean } ?: false

        /** The key is there with a value other than null or false. */
        private fun jsonHas(jsonObject: JsonObject, key: String): Boolean {
            val e: JsonElement = jsonObject.get(key) ?: return false
            if (e.isJsonNull) return false
            return !(e.isJsonPrimitive && e.asJsonPrimitive.isBoolean && !e.asBoolean)
        }
    }
}
