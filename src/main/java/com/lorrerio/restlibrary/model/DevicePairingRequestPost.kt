/*
 * Request body for pairing a device with a shop; every field is nullable.
 */
package com.lorrerio.restlibrary.model

data class DevicePairingRequestPost (
    val device_id: String?,
    val shop_id: String?,
    val email: String?,
    val phone: String?
)
