package com.lorrerio.attivitapp_tablet.battery

/**
 * Eventi kernel sul contatore carica: reset e piena reale visti, e timestamp
 * (in secondi) dell'ultimo evento.
 */
data class KernelBatteryEvents(
    val resetSeen: Boolean,
    val realFullSeen: Boolean,
    val latestTimestampS: Double?,
)
