/*
 * A customer's wallet (or giftcard): its balance in euro, when it expires, whether it is
 * temporarily disabled, and for a giftcard the customer who bought it.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class WalletUser(
    var current_balance: Double,
    val expire_at: String?,
    val temporary_disabled: Boolean = false,
    val gitcard_created_by: User? = null
) : Parcelable
