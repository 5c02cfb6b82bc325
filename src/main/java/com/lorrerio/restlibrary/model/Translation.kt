/*
 * Parcelable holder for one optional translated description.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Translation(
    val description: String?
) :
    Parcelable
