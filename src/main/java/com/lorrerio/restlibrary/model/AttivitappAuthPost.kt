/*
 * Parcelable request body carrying device, contact and shop identifiers, where pairing_code
 * defaults to null when omitted.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AttivitappAuthPost(
    val device_id: String?,
    val email: String?,
    val phone: String?,
    val shop_id: String?,
    val pairing_code: String? = null,
) : Parcelable
