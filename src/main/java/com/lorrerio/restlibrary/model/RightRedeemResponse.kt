/*
 * Result of redeeming a right: an optional prize id and promo.
 */
package com.lorrerio.restlibrary.model

data class RightRedeemResponse(
    val prize_id: String?,
    val promo: String?
)
