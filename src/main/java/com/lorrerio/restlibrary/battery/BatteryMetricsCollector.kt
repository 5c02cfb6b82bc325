/*
 * Builds one battery snapshot by combining the sticky battery broadcast, BatteryManager
 * properties, sysfs and thermal-zone files, and values other code leaves in ChargeControlReporter.
 * collect first gives the refresh hook a chance to run, then reads each source in turn, turning
 * missing or sentinel readings into null. The private helpers read a text file, parse a long, and
 * scan thermal zones, and every one of them returns null rather than throwing.
 */
package com.lorrerio.restlibrary.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import java.io.File

object BatteryMetricsCollector {
    /** A battery temperature of exactly this value is reported by stub drivers, not measured. */
    private const val STUB_BATTERY_TEMP_C = 25.0f
    private const val REFRESH_TIMEOUT_MS = 1_000L

    fun collect(context: Context, trigger: String): BatteryMetrics {
        // The hook runs before the ChargeControlReporter fields are read at the end of collect, so
        // anything it writes can appear in this result. It is skipped on the main thread and when
        // no hook is set.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ChargeControlReporter.refreshHook?.invoke(REFRESH_TIMEOUT_MS)
        }
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything. If the intent is null, every extra below falls back to its default.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, a level of 45 on a scale of 50 gives 90.0. A negative level or a scale of
        // zero or less gives null.
        val percent = if (level >= 0 && scale > 0) level * 100f / scale else null
        val batteryStatus = when (intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
            else -> "unknown"
        }
        // A value of 0 means unplugged, while the -1 default and any unlisted value map to
        // "unknown".
        val pluggedSource = when (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1) {
            BatteryManager.BATTERY_PLUGGED_AC -> "ac"
            BatteryManager.BATTERY_PLUGGED_USB -> "usb"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
            0 -> "none"
            else -> "unknown"
        }
        val voltageMv = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it > 0 }?.toFloat()
        // Int.MIN_VALUE separates a missing extra from a real reading, which comes in tenths of a
        // degree, so 312 becomes 31.2 °C.
        val tempExtraC = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
            ?.let { it / 10f }
        val (tempC, tempSource) = when {
            tempExtraC == null -> null to null
            // The temperature is dropped, but a source is still recorded so that the null can be
            // told apart from a missing extra.
            tempExtraC == STUB_BATTERY_TEMP_C -> null to "android_stub_25"
            else -> tempExtraC to "android_extra"
        }
        val batteryTechnology = intent?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
        val batteryHealth = intent?.let { healthToString(it.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) }
        // The cycle-count extra is only read on SDK 34 and above, and a negative value becomes
        // null.
        val batteryCycleCount = if (Build.VERSION.SDK_INT >= 34 && intent != null) {
            intent.getIntExtra(
                "android.os.extra.CYCLE_COUNT",
                -1,
            ).takeIf { it >= 0 }
        } else {
            null
        }
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Zero and Int.MIN_VALUE are treated as unsupported. The sign is kept, so -350000 µA
        // becomes -350.0 mA.
        val currentNowUa = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?.takeIf { it != 0 && it != Int.MIN_VALUE }
        val batteryCurrentMa = currentNowUa?.let { it / 1000f }
        val currentAverageUa = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            ?.takeIf { it != 0 && it != Int.MIN_VALUE }
        val batteryCurrentAverageMa = currentAverageUa?.let { it / 1000f }
        val chargeCounterUah = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?.takeIf { it != 0 && it != Int.MIN_VALUE }
            ?.toLong()
        // The charge files report µAh and are converted to mAh, while the charger voltage is
        // stored as parsed. A missing, unreadable
        // or non-numeric file yields null.
        val batteryFullMah = readSysfsLong("/sys/class/power_supply/battery/charge_full")?.let { it / 1000 }
        val batteryDesignMah = readSysfsLong("/sys/class/power_supply/battery/charge_full_design")?.let { it / 1000 }
        val chargerVoltageMv = readSysfsLong("/sys/class/power_supply/battery/ChargerVoltage")
            ?.toFloat()
        val (socThermalTempC, pmicTempC) = readThermalZones()

        // Each ChargeControlReporter field is read separately, so a concurrent writer can change
        // some of them partway through building this object.
        return BatteryMetrics(
            model = Build.MODEL,
            triggeredBy = trigger,
            batteryPercent = percent,
            batteryStatus = batteryStatus,
            pluggedSource = pluggedSource,
            batteryVoltageMv = voltageMv,
            batteryVoltageSource = if (voltageMv != null) "android_extra" else null,
            batteryCurrentMa = batteryCurrentMa,
            batteryCurrentUa = currentNowUa?.toLong(),
            batteryCurrentSource = if (currentNowUa != null) "BatteryManager.CURRENT_NOW" else null,
            batteryCurrentAverageMa = batteryCurrentAverageMa,
            chargerVoltageMv = chargerVoltageMv,
            batteryTemperatureC = tempC,
            batteryTemperatureSource = tempSource,
            batterySocTemperatureC = socThermalTempC,
            batteryPmicTemperatureC = pmicTempC,
            chargeCounterUah = chargeCounterUah,
            batteryFullMah = batteryFullMah,
            batteryDesignMah = batteryDesignMah,
            batteryCycleCount = batteryCycleCount,
            batteryHealth = batteryHealth,
            batteryTechnology = batteryTechnology,
            chargeControlCapability = ChargeControlReporter.capability,
            chargeControlState = ChargeControlReporter.state,
            chargeControlProtectionApplied = ChargeControlReporter.protectionModeApplied,
            chargeControlProtectionUnavailableReason = ChargeControlReporter.protectionUnavailableReason,
            fuelGaugeSocPercent = ChargeControlReporter.fuelGaugeSocPercent,
            fuelGaugeBatCarMah = ChargeControlReporter.fuelGaugeBatCarMah,
            fuelGaugeQmaxMah = ChargeControlReporter.fuelGaugeQmaxMah,
            fuelGaugeCurrentMa = ChargeControlReporter.fuelGaugeCurrentMa,
            appSocPercent = ChargeControlReporter.appSocPercent,
            pluggedDischargingMin = ChargeControlReporter.pluggedDischargingMin,
            chargeControlFan5405Reg1 = ChargeControlReporter.fan5405Reg1,
            deviceModel = Build.MODEL,
            androidVersionSdk = Build.VERSION.SDK_INT,
            kernelVersion = readSysfsString("/proc/version"),
        )
    }

    /**
     * The -1 default and any health code not listed here map to "unknown".
     */
    private fun healthToString(health: Int): String = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
        BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "unspecified_failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "cold"
        else -> "unknown"
    }

    /** Returns the trimmed file content, or null if it is empty or unreadable. */
    private fun readSysfsString(path: String): String? {
        // Any exception, such as a missing file or denied permission, is turned into null.
        return try {
            File(path).readText().trim().takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    private fun readSysfsLong(path: String): Long? = readSysfsString(path)?.toLongOrNull()

    /** Scans the first thermal zones for a CPU/SoC sensor and a PMIC sensor; returns (cpu, pmic). */
    private fun readThermalZones(): Pair<Float?, Float?> {
        var pmic: Float? = null
        var cpu: Float? = null
        // Zones 0 to 19 are checked, and a missing type file skips that index without ending the
        // scan, so gaps in the numbering are tolerated.
        for (i in 0..19) {
            // The loop stops early once both temperatures are found.
            if (pmic != null && cpu != null) break
            val type = readSysfsString("/sys/class/thermal/thermal_zone$i/type") ?: continue
            val typeLower = type.lowercase()
            // CPU matching runs first, so a zone that matches both patterns only fills cpu, and
            // continue keeps it from also filling pmic. If the parse returns null, cpu stays null
            // and a later zone can still fill it.
            if (cpu == null && (typeLower.contains("cpu") || typeLower.contains("tsens"))) {
                cpu = parseThermalZoneTemp("/sys/class/thermal/thermal_zone$i/temp")
                continue
            }
            // The regex accepts "pm" followed by any digit anywhere in the lowercase type name.
            if (pmic == null && (typeLower.contains("pmic") || Regex("pm\\d").containsMatchIn(typeLower))) {
                pmic = parseThermalZoneTemp("/sys/class/thermal/thermal_zone$i/temp")
            }
        }
        return cpu to pmic
    }

    /** Reads a zone temperature, converting millidegrees to °C and rejecting implausible values. */
    private fun parseThermalZoneTemp(path: String): Float? {
        val raw = readSysfsString(path)?.toFloatOrNull() ?: return null
        // Values above 1000 are taken as millidegrees, so 45000 becomes 45.0, while 38 stays 38.0.
        val celsius = if (raw > 1000f) raw / 1000f else raw
        // The range is inclusive, so for example 150000 becomes 150.0 and is rejected as null.
        return celsius.takeIf { it in 20f..120f }
    }
}
