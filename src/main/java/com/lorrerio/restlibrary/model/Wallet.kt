/*
 * The shop's wallet and giftcard settings: whether they are on, the preset amounts and whether a
 * custom amount is allowed for each, the suggested amounts, the balance cap and the bonus (a free
 * percentage or a multiplier).
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Wallet(
    val enabled: Boolean,
    val giftcard: Boolean,
    val amounts: List<Int>?,
    val giftcard_amounts: List<Int>?,
    val custom_amounts: Boolean,
    val giftcard_custom_amounts: Boolean,
    val suggested_amount: Int?,
    val suggested_giftcard_amount: Int?,
    val max_balance: Int,
    val free_amount_percentage: Int?,
    val multiplier: Double?
) : Parcelable
