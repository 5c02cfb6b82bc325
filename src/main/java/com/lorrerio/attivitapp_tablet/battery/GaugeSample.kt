package com.lorrerio.attivitapp_tablet.battery

/** Un campione del contatore carica del fuel gauge. */
data class GaugeSample(
    val uptimeMs: Long,
    val batCarMah: Int,
    val driverResetReported: Boolean,
    val realFullReported: Boolean,
    val bootId: String? = null,
)
