/*
 * Request body asking to deliver a shop's pairing code.
 */
package com.lorrerio.restlibrary.model

data class DeliverPairingCodePost(
    val shop_id: String?,
    val email: String?,
    val phone: String?,
)
