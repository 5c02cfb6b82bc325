/*
 * Builds a snapshot of device, app, network, updater and battery state and moves it between
 * components through Android Parcels. create gathers readings from the passed BatteryInfos,
 * NetworkInfos and CurrentDevice, from several static helpers and from a fresh
 * BatteryMetricsCollector run, then assembles them into one record in which only device_id can be
 * reassigned. writeToParcel and CREATOR.createFromParcel are a matched pair. They must write and
 * read the same fields in the same order with the same presence markers, so adding, removing or
 * reordering a field means changing both.
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.lorrerio.restlibrary.battery.BatteryMetrics
import com.lorrerio.restlibrary.battery.BatteryMetricsCollector
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.utils.AttivitappPowerManager
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.BootInfo
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.RootShell

/**
 * Ping object describing the current device state.
 *
 * Battery fields:
 * - [battery_level] / [battery_charging] / [battery_temperature] — the basic
 *   battery readings.
 * - [battery_metrics] — the extended battery snapshot from
 *   [BatteryMetricsCollector].
 */
data class Ping(
    val battery_level: Float,
    val battery_charging: Boolean,
    val battery_temperature: Float?,
    val device_type: String?,
    val wifi_name: String?,
    val wifi_strength: Int,
    val app_version: String?,
    val app_code: Int,
    val device_name: String,
    val updater_version: String?,
    val updater_activated: Boolean,
    val updater_root_avaiable: Boolean,
    var device_id: String?,
    val android_version: Int = android.os.Build.VERSION.SDK_INT,
    val is_paired: Boolean?,
    val root_avaiable: Boolean?,
    val thermal_status: String?,
    val battery_metrics: BatteryMetrics?,
    val boot_count: Long? = null,
    val uptime_ms: Long? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Non-null booleans go out as a single int, 1 or 0. A nullable number takes one int when null
     * and an int plus its value otherwise, so a reported battery_temperature occupies an int
     * followed by a float.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(battery_level)
        dest.writeInt(if (battery_charging) 1 else 0)
        if (battery_temperature == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(battery_temperature)
        }
        // Parcel.writeString accepts null and readString gives it back, so nullable strings need
        // no separate presence marker.
        dest.writeString(device_type)
        dest.writeString(wifi_name)
        dest.writeInt(wifi_strength)
        dest.writeString(app_version)
        dest.writeInt(app_code)
        // device_name is non-null, and the reader asserts this with !!, so a null string in this
        // slot makes createFromParcel throw.
        dest.writeString(device_name)
        dest.writeString(updater_version)
        dest.writeInt(if (updater_activated) 1 else 0)
        dest.writeInt(if (updater_root_avaiable) 1 else 0)
        dest.writeString(device_id)
        // The instance's own android_version is written, not the running SDK level, so a Ping
        // keeps the version it was created with when it crosses processes.
        dest.writeInt(android_version)
        // Nullable fields are written with a presence marker (0 = null, 1 = value follows).
        if (is_paired == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (is_paired) 1 else 0)
        }
        if (root_avaiable == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (root_avaiable) 1 else 0)
        }
        dest.writeString(thermal_status)
        if (battery_metrics == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // BatteryMetrics writes its own fields inline right after the marker. The reader
            // passes the same parcel position to BatteryMetrics.CREATOR, so both classes must
            // agree on that nested layout.
            battery_metrics.writeToParcel(dest, flags)
        }
        // These two defaulted fields come last and use the same marker scheme, so readers that
        // stop after battery_metrics simply leave their bytes unread.
        if (boot_count == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeLong(boot_count) }
        if (uptime_ms == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeLong(uptime_ms) }
    }

    companion object {
        /**
         * create maps a temperature exactly equal to this constant to null, so a real 25.0 reading
         * is also reported as absent.
         */
        private const val STUB_BATTERY_TEMP_C = 25.0f

        /**
         * Build a [Ping] snapshot.
         *
         * [trigger] is passed to [BatteryMetricsCollector] as the reason for
         * this collection; it defaults to "periodic".
         */
        fun create(
            bi: BatteryInfos,
            ni: NetworkInfos,
            cd: CurrentDevice,
            context: Context,
            trigger: String = "periodic"
        ): Ping {
            // Metrics are collected before any other reading, so every call runs a new collection
            // tagged with trigger. The remaining values are read in argument order while the Ping
            // is built.
            val metrics = BatteryMetricsCollector.collect(context, trigger)
            // The first thirteen arguments are positional and must match the constructor order.
            // android_version is passed explicitly with the same value as its default.
            return Ping(
                bi.level,
                bi.isCharging,
                // A temperature equal to the stub value is treated as "not reported".
                bi.temperature.takeIf { it != STUB_BATTERY_TEMP_C },
                cd.device_type,
                ni.wifiName,
                ni.wifiStrength,
                Version.getName(context),
                Version.getCode(context),
                cd.device_name,
                cd.updater_version,
                cd.isUpdater_activated,
                cd.updater_root_avaiable,
                cd.device_id,
                android_version = android.os.Build.VERSION.SDK_INT,
                is_paired = StatusManager.isPaired().value,
                root_avaiable = RootShell.isAvailable(),
                thermal_status = AttivitappPowerManager.getThermalStatus(),
                battery_metrics = metrics,
                boot_count = BootInfo.bootCount(context),
                uptime_ms = BootInfo.uptimeMs()
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Ping> = object : Parcelable.Creator<Ping> {
            // Kotlin evaluates named arguments in the order written, and that order mirrors
            // writeToParcel. Each nullable value consumes its marker int first and reads the value
            // only when the marker is non-zero.
            override fun createFromParcel(parcel: Parcel): Ping = Ping(
                battery_level = parcel.readFloat(),
                battery_charging = parcel.readInt() != 0,
                battery_temperature = if (parcel.readInt() == 0) null else parcel.readFloat(),
                device_type = parcel.readString(),
                wifi_name = parcel.readString(),
                wifi_strength = parcel.readInt(),
                app_version = parcel.readString(),
                app_code = parcel.readInt(),
                device_name = parcel.readString()!!,
                updater_version = parcel.readString(),
                updater_activated = parcel.readInt() != 0,
                updater_root_avaiable = parcel.readInt() != 0,
                device_id = parcel.readString(),
                android_version = parcel.readInt(),
                is_paired = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                root_avaiable = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                thermal_status = parcel.readString(),
                battery_metrics = if (parcel.readInt() != 0)
                    BatteryMetrics.CREATOR.createFromParcel(parcel) else null,
                boot_count = if (parcel.readInt() == 0) null else parcel.readLong(),
                uptime_ms = if (parcel.readInt() == 0) null else parcel.readLong()
            )

            override fun newArray(size: Int): Array<Ping?> = arrayOfNulls(size)
        }
    }
}
