/*
 * Records what a signup granted, either coins or a product right, told apart by the type string.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable

data class SignupAssigned(
    val type: String,
    val coins: Int?,
    val right_id: String?
): Serializable {
    companion object {
        const val TYPE_COINS = "coins"
        const val TYPE_PRODUCT = "product"
    }

    /**
     * Exact, case-sensitive match; any other type value makes both isCoins and isProduct false.
     */
    val isCoins get() = type == TYPE_COINS
    val isProduct get() = type == TYPE_PRODUCT
}
