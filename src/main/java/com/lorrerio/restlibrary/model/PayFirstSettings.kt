/*
 * Holds the optional Pay First switch and countdown and carries them through an Android Parcel,
 * writing each nullable field as a presence flag followed by its value only when present.
 */
package com.lorrerio.restlibrary.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Settings configurators of the Pay First service.
 */
data class PayFirstSettings(
    /**
     * Whether Pay First is enabled.
     */
    val enabled: Boolean? = null,

    /**
     * Countdown timer in seconds.
     */
    val countdown_seconds: Int? = null,
) : Parcelable {
    companion object {
        const val DEFAULT_COUNTDOWN_SECONDS = 10

        // Parcelable
        /**
         * CREATOR of Parcelable object.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<PayFirstSettings> {
            override fun createFromParcel(parcelIn: Parcel) = PayFirstSettings(parcelIn)

            override fun newArray(size: Int) = arrayOfNulls<PayFirstSettings>(size)
        }
    }

    /**
     * Reads in the exact order writeToParcel writes: flag then value for enabled, then for
     * countdown_seconds; changing one side alone misaligns every later read.
     */
    private constructor(parcelIn: Parcel) : this(
        when (parcelIn.readInt()) {
            // A zero flag means no value follows, so nothing more is read for this field.
            0 -> null
            else -> (parcelIn.readInt() != 0)
        },
        when (parcelIn.readInt()) {
            0 -> null
            else -> parcelIn.readInt()
        }
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(
            when (enabled) {
                null -> 0
                else -> 1
            }
        )
        // Skipped when null, so a null enabled takes one int and true takes two (1, then 1).
        enabled?.let {
            dest.writeInt(if (it) 1 else 0)
        }
        dest.writeInt(
            when (countdown_seconds) {
                null -> 0
                else -> 1
            }
        )
        // The raw count follows its flag, e.g. 10 is written as 1 then 10.
        countdown_seconds?.let {
            dest.writeInt(it)
        }
    }
}
