/*
 * Models the pending-receipt message of a pay_first payment and converts it to and from JSON with
 * Gson. Outgoing payloads are built with create, which fills in the fixed action and type, and are
 * serialized with toJson. Incoming ones go through from, which checks the discriminators and
 * required keys on the raw JsonObject before letting Gson bind it, and returns null instead of
 * throwing.
 */
package com.lorrerio.restlibrary.model.Socket

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.util.UUID

/**
 * Payload "pending" di un pagamento pay_first: `coins` e `welcome_coins` sono Int.
 */
data class PayFirstPending(
    val action: String = ACTION,

    val type: String = TYPE,

    val pending_id: String,

    val amount: Double,

    val coins: Int,

    val countdown_seconds: Int,

    // Campi opzionali
    val welcome_coins: Int?,
    val recipient_id: String?,
) {
    /**
     * Builds a new Gson on each call; with Gson's default settings, a null welcome_coins or
     * recipient_id is left out of the output rather than written as null.
     */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        const val ACTION = "pay_first"
        const val TYPE = "pending_receipt"

        /** Costruisce il payload pending; se non indicato, il pending_id è un UUID casuale. */
        @JvmStatic
        @JvmOverloads
        fun create(
            amount: Double,
            coins: Int,
            countdownSeconds: Int,
            welcomeCoins: Int?,
            recipientId: String?,
            pendingId: String = UUID.randomUUID().toString(),
        ): PayFirstPending =
            PayFirstPending(
                pending_id = pendingId,
                amount = amount,
                coins = coins,
                countdown_seconds = countdownSeconds,
                welcome_coins = welcomeCoins,
                recipient_id = recipientId,
            )

        /**
         * Riconosce un pending da un JsonObject. Deve corrispondere a [ACTION]/[TYPE] e contenere
         * pending_id/amount/coins/countdown_seconds: se manca o è malformato restituisce null.
         */
        @JvmStatic
        fun from(jsonObject: JsonObject): PayFirstPending? {
            // stringOf yields null for a missing or non-string value, so a message whose action
            // is, say, the number 5 is rejected here just like one with a wrong string.
            if (jsonObject.stringOf("action") != ACTION || jsonObject.stringOf("type") != TYPE) return null
            // campi obbligatori assenti → non riconosciuto
            if (jsonObject.stringOf("pending_id").isNullOrEmpty() ||
                !jsonObject.has("amount") ||
                !jsonObject.has("coins") ||
                !jsonObject.has("countdown_seconds")
            ) {
                return null
            }
            // su JSON malformato Gson lancia (JsonParseException/NumberFormatException), catturati
            return try {
                // Binding runs only after the checks above, so a null past this point comes from a
                // value Gson cannot convert, such as a non-numeric coins value.
                Gson().fromJson(jsonObject, PayFirstPending::class.java)
            } catch (e: JsonParseException) {
                null
            } catch (e: NumberFormatException) {
                null
            }
        }

        /**
         * Legge un campo come String solo se è una stringa JSON; altrimenti restituisce null.
         */
        private fun JsonObject.stringOf(key: String): String? {
            val el = get(key) ?: return null
            return if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else null
        }
    }
}
