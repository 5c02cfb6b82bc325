/*
 * Holds the tracker's per-boot offset, full-charge anchor, last counter reading and any pending
 * reset.
 */
package com.lorrerio.attivitapp_tablet.battery

data class AppSocState(
    val offsetMah: Int = 0,
    val anchorUptimeMs: Long? = null,
    val lastCarMah: Int? = null,
    val lastUptimeMs: Long? = null,
    val pendingReset: PendingReset? = null,
    val bootId: String? = null,
)
