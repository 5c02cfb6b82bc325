/*
 * One movement of a customer's wallet history: its amount and when it was made.
 */
package com.lorrerio.restlibrary.model

data class Receipt(
    val amount: Double,
    val created_at: String?
)
