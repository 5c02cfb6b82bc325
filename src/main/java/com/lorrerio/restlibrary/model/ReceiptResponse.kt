/*
 * A receipt credited to the customer, as the server or the paired device reports it: the coins it
 * gave (with and without the booster bonus), the amount, the wallet credit it used, the
 * subscription it paid, and when it was made.
 */
package com.lorrerio.restlibrary.model

data class ReceiptResponse(
    val receipt_coins: Int,
    val receipt_coinsWithoutExtra: Int,
    val receipt_amount: Double,
    val wallet_amount: Double?,
    val subscription_id: String?,
    val generated_at: String?,
    val last_receipt_at: String?
)
