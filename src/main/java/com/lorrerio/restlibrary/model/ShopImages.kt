/*
 * Holds a shop's image URLs and parcels them by hand. cover, avatar, pin and pin_promo are written
 * in that order, and createFromParcel must read them back in the same order.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcel
import android.os.Parcelable

data class ShopImages(
    val cover: List<String>,
    val avatar: String,
    val pin: String,
    val pin_promo: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShopImages> {
            override fun createFromParcel(parcel: Parcel): ShopImages {
                return ShopImages(
                    parcel.createStringArrayList()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ShopImages?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(cover)
        dest.writeString(avatar)
        dest.writeString(pin)
        dest.writeString(pin_promo)
    }
}
