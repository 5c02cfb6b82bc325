/*
 * Holds process-wide charge-control and fuel-gauge values, plus hooks, that other code sets and
 * BatteryMetricsCollector reads when it builds a snapshot. Each property is @Volatile, so a write
 * on one thread is visible to readers on others.
 */
package com.lorrerio.restlibrary.battery

object ChargeControlReporter {
    /**
     * Every value stays null until something assigns it.
     */
    @Volatile var capability: String? = null
    @Volatile var state: String? = null
    @Volatile var protectionModeApplied: String? = null
    @Volatile var protectionUnavailableReason: String? = null

    @Volatile var fuelGaugeSocPercent: Int? = null

    @Volatile var appSocPercent: Int? = null

    @Volatile var pluggedDischargingMin: Int? = null

    @Volatile var fuelGaugeBatCarMah: Int? = null

    @Volatile var fuelGaugeQmaxMah: Int? = null

    @Volatile var fuelGaugeCurrentMa: Int? = null

    @Volatile var fan5405Reg1: Int? = null

    /** Invoked off the main thread before collecting, with a timeout in milliseconds. */
    @Volatile var refreshHook: ((Long) -> Unit)? = null

    @Volatile var prepareForShutdownHook: ((Long) -> Boolean)? = null
}
