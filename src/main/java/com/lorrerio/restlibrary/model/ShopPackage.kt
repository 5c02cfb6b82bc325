/*
 * Holds a shop's coins-per-euro rate, defaulting to 10, and optional Pay First settings. The
 * helpers give defaults for the Pay First flow, and the class parcels itself by hand, writing a
 * presence marker before the nested settings.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcel
import android.os.Parcelable

data class ShopPackage(
    val coins_per_euro: Int = 10,
    val pay_first: PayFirstSettings? = null
) : Parcelable {

    /** True when the shop enabled the Pay First flow. */
    fun isPayFirstEnabled(): Boolean = pay_first?.enabled == true

    /** Countdown for the Pay First view; defaults to 10 seconds when missing or not positive. */
    fun getPayFirstCountdownSeconds(): Int =
        pay_first?.countdown_seconds?.takeIf { it > 0 } ?: PayFirstSettings.DEFAULT_COUNTDOWN_SECONDS

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(coins_per_euro)
        // A 0/1 marker goes before the nested settings so that the reader knows whether to read
        // them. The writer and the reader must keep this order.
        if (pay_first == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            pay_first?.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShopPackage> {
            // Reads coins_per_euro first and then the marker. A marker of 1 hands the rest of the
            // parcel to PayFirstSettings.CREATOR, while 0 gives null.
            override fun createFromParcel(parcel: Parcel) =
                ShopPackage(
                    coins_per_euro = parcel.readInt(),
                    pay_first = if (parcel.readInt() == 0) null else PayFirstSettings.CREATOR.createFromParcel(parcel)
                )

            override fun newArray(size: Int): Array<ShopPackage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
