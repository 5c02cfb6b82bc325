/*
 * Holds one day's opening window as nullable start and end strings, passed between components as a
 * Parcelable.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShopTimeTablesDay(
    val end: String?,
    val start: String?
) : Parcelable
