/*
 * Parcelable pair of translated texts, tablet_name and privacy_policy_url, both nullable.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Translations(
    val tablet_name: String?,
    val privacy_policy_url: String?
) : Parcelable
