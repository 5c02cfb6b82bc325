/*
 * A shop as listed for an admin at onboarding: the shop fields only, parcelled by parcelize.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FixedShop(
    override val id: String,
    override val name: String,
    override val images: ShopImages?,
    override val address: String?,
    override val path_name: String?,
    override val city: String?
) : Shop(), Parcelable
