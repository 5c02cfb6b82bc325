/*
 * One battery snapshot as BatteryMetricsCollector builds it and Ping carries it: the broadcast and
 * BatteryManager readings, sysfs and thermal values, and the charge-control state of the moment.
 * A reading that is missing stays null. writeToParcel and CREATOR are a matched pair that Ping
 * nests inline after its own presence marker; each nullable value goes out as a marker int
 * (0 = null, 1 = value follows), strings as Parcel strings.
 */
package com.lorrerio.restlibrary.battery

import android.os.Parcel
import android.os.Parcelable

/**
 * equals, hashCode and copy come from the data class. A property added here must be added at the
 * same position in writeToParcel and in CREATOR, or every later value is read from the wrong
 * bytes.
 */
data class BatteryMetrics(
    val model: String?,
    val triggeredBy: String?,
    val batteryPercent: Float?,
    val batteryStatus: String?,
    val pluggedSource: String?,
    val batteryVoltageMv: Float?,
    val batteryVoltageSource: String?,
    val batteryCurrentMa: Float?,
    val batteryCurrentUa: Long?,
    val batteryCurrentSource: String?,
    val batteryCurrentAverageMa: Float?,
    val chargerVoltageMv: Float?,
    val batteryTemperatureC: Float?,
    val batteryTemperatureSource: String?,
    val batterySocTemperatureC: Float?,
    val batteryPmicTemperatureC: Float?,
    val chargeCounterUah: Long?,
    val batteryFullMah: Long?,
    val batteryDesignMah: Long?,
    val batteryCycleCount: Int?,
    val batteryHealth: String?,
    val batteryTechnology: String?,
    val chargeControlCapability: String?,
    val chargeControlState: String?,
    val chargeControlProtectionApplied: String?,
    val chargeControlProtectionUnavailableReason: String?,
    val fuelGaugeSocPercent: Int?,
    val fuelGaugeBatCarMah: Int?,
    val fuelGaugeQmaxMah: Int?,
    val fuelGaugeCurrentMa: Int?,
    val appSocPercent: Int?,
    val pluggedDischargingMin: Int?,
    val chargeControlFan5405Reg1: Int?,
    val deviceModel: String?,
    val androidVersionSdk: Int,
    val kernelVersion: String?,
) : Parcelable {
    /**
     * Zero says that no file descriptors are among the written values, which holds because only
     * strings and primitives are written.
     */
    override fun describeContents(): Int = 0

    // The order here is the order CREATOR reads in.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Strings need no marker, because Parcel.writeString records a null itself and readString
        // gives it back as null.
        dest.writeString(model)
        dest.writeString(triggeredBy)
        // For example, batteryPercent = null writes the single int 0, while 42.5f writes 1 and
        // then 42.5f, and the reader takes the 1 as its cue to read the float.
        dest.writeNullable(batteryPercent, dest::writeFloat)
        dest.writeString(batteryStatus)
        dest.writeString(pluggedSource)
        dest.writeNullable(batteryVoltageMv, dest::writeFloat)
        dest.writeString(batteryVoltageSource)
        dest.writeNullable(batteryCurrentMa, dest::writeFloat)
        // batteryCurrentUa uses writeLong where its neighbours use writeFloat, so CREATOR must
        // pair it with readLong. Reading it with any other width would shift every later read.
        dest.writeNullable(batteryCurrentUa, dest::writeLong)
        dest.writeString(batteryCurrentSource)
        dest.writeNullable(batteryCurrentAverageMa, dest::writeFloat)
        dest.writeNullable(chargerVoltageMv, dest::writeFloat)
        dest.writeNullable(batteryTemperatureC, dest::writeFloat)
        dest.writeString(batteryTemperatureSource)
        dest.writeNullable(batterySocTemperatureC, dest::writeFloat)
        dest.writeNullable(batteryPmicTemperatureC, dest::writeFloat)
        dest.writeNullable(chargeCounterUah, dest::writeLong)
        dest.writeNullable(batteryFullMah, dest::writeLong)
        dest.writeNullable(batteryDesignMah, dest::writeLong)
        dest.writeNullable(batteryCycleCount, dest::writeInt)
        dest.writeString(batteryHealth)
        dest.writeString(batteryTechnology)
        dest.writeString(chargeControlCapability)
        dest.writeString(chargeControlState)
        dest.writeString(chargeControlProtectionApplied)
        // The four charge-control values are strings, so a reading that was not taken travels as a
        // null string rather than with a marker.
        dest.writeString(chargeControlProtectionUnavailableReason)
        // The seven Int? readings from fuelGaugeSocPercent to chargeControlFan5405Reg1 each cost a
        // marker int plus a value int when present, and only the marker when null.
        dest.writeNullable(fuelGaugeSocPercent, dest::writeInt)
        dest.writeNullable(fuelGaugeBatCarMah, dest::writeInt)
        dest.writeNullable(fuelGaugeQmaxMah, dest::writeInt)
        dest.writeNullable(fuelGaugeCurrentMa, dest::writeInt)
        dest.writeNullable(appSocPercent, dest::writeInt)
        dest.writeNullable(pluggedDischargingMin, dest::writeInt)
        dest.writeNullable(chargeControlFan5405Reg1, dest::writeInt)
        dest.writeString(deviceModel)
        // androidVersionSdk is the only non-null property, so it goes out without a marker and
        // CREATOR reads it with a bare readInt. Making it nullable would need writeNullable and
        // readNullable on both sides.
        dest.writeInt(androidVersionSdk)
        dest.writeString(kernelVersion)
    }

    companion object {
        /**
         * The helper writes the marker and then, only for a present value, the value through the
         * passed writer. Being private to the companion, it is reachable only from this class.
         */
        private fun <T> Parcel.writeNullable(value: T?, write: (T) -> Unit) {
            if (value == null) {
                writeInt(0)
            } else {
                writeInt(1)
                write(value)
            }
        }

        /**
         * The marker is read first, and any non-zero marker means a value follows. The value
         * reader is called only in that case, so exactly one marker int is always consumed.
         */
        private fun <T> Parcel.readNullable(read: () -> T): T? = if (readInt() == 0) null else read()

        @JvmField
        val CREATOR: Parcelable.Creator<BatteryMetrics> = object : Parcelable.Creator<BatteryMetrics> {
            // Named arguments are evaluated in the order written, which mirrors writeToParcel.
            override fun createFromParcel(parcel: Parcel): BatteryMetrics = BatteryMetrics(
                model = parcel.readString(),
                triggeredBy = parcel.readString(),
                batteryPercent = parcel.readNullable(parcel::readFloat),
                batteryStatus = parcel.readString(),
                pluggedSource = parcel.readString(),
                batteryVoltageMv = parcel.readNullable(parcel::readFloat),
                batteryVoltageSource = parcel.readString(),
                batteryCurrentMa = parcel.readNullable(parcel::readFloat),
                batteryCurrentUa = parcel.readNullable(parcel::readLong),
                batteryCurrentSource = parcel.readString(),
                batteryCurrentAverageMa = parcel.readNullable(parcel::readFloat),
                chargerVoltageMv = parcel.readNullable(parcel::readFloat),
                batteryTemperatureC = parcel.readNullable(parcel::readFloat),
                batteryTemperatureSource = parcel.readString(),
                batterySocTemperatureC = parcel.readNullable(parcel::readFloat),
                batteryPmicTemperatureC = parcel.readNullable(parcel::readFloat),
                chargeCounterUah = parcel.readNullable(parcel::readLong),
                batteryFullMah = parcel.readNullable(parcel::readLong),
                batteryDesignMah = parcel.readNullable(parcel::readLong),
                batteryCycleCount = parcel.readNullable(parcel::readInt),
                batteryHealth = parcel.readString(),
                batteryTechnology = parcel.readString(),
                chargeControlCapability = parcel.readString(),
                chargeControlState = parcel.readString(),
                chargeControlProtectionApplied = parcel.readString(),
                chargeControlProtectionUnavailableReason = parcel.readString(),
                fuelGaugeSocPercent = parcel.readNullable(parcel::readInt),
                fuelGaugeBatCarMah = parcel.readNullable(parcel::readInt),
                fuelGaugeQmaxMah = parcel.readNullable(parcel::readInt),
                fuelGaugeCurrentMa = parcel.readNullable(parcel::readInt),
                appSocPercent = parcel.readNullable(parcel::readInt),
                pluggedDischargingMin = parcel.readNullable(parcel::readInt),
                chargeControlFan5405Reg1 = parcel.readNullable(parcel::readInt),
                deviceModel = parcel.readString(),
                androidVersionSdk = parcel.readInt(),
                kernelVersion = parcel.readString(),
            )

            // Returns an array of the requested size filled with nulls, as Parcelable.Creator
            // requires for reading typed arrays.
            override fun newArray(size: Int): Array<BatteryMetrics?> = arrayOfNulls(size)
        }
    }
}
