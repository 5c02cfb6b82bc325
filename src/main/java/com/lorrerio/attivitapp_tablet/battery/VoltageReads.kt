package com.lorrerio.attivitapp_tablet.battery

/**
 * Letture basso-voltaggio e sotto-soglia Android (BatteryManager) consecutive:
 * il conteggio avanza al massimo una volta per ogni [VOLTAGE_READ_MIN_INTERVAL_MS]
 * e si azzera su qualunque lettura che non corrisponde più alla condizione.
 */
data class VoltageReads(val count: Int = 0, val lastCountedMs: Long? = null)
