package com.lorrerio.attivitapp_tablet.battery

/** Reset del contatore in attesa di conferma. */
data class PendingReset(
    val carBeforeMah: Int,
    val carBeforeUptimeMs: Long,
    val reportedUptimeMs: Long,
    val realFull: Boolean,
)
