/*
 * Shared helpers for the tracker: a physical limit on counter change, a kernel log scanner for
 * reset and full-charge markers, and a capacity lookup by model string.
 */
@file:JvmName("AppSocTrackerKt")

package com.lorrerio.attivitapp_tablet.battery

import kotlin.text.Regex

const val JUMP_MARGIN_MAH = 30
const val MAX_PHYSICAL_CURRENT_MA = 3000

fun maxPhysicalCounterDelta(
    elapsedMs: Long,
    maxCurrentMa: Int = MAX_PHYSICAL_CURRENT_MA,
    marginMah: Int = JUMP_MARGIN_MAH,
): Long = maxCurrentMa * elapsedMs / 3_600_000 + marginMah

fun parseKernelBatteryEvents(lines: List<String>, afterTimestampS: Double?): KernelBatteryEvents {
    var driverReset = false
    var realFull = false
    var latest: Double? = null
    // Lines without a leading bracketed timestamp are dropped entirely.
    val stamped = lines.mapNotNull { line ->
        KERNEL_TIMESTAMP.find(line)?.groupValues?.get(1)?.toDoubleOrNull()?.let { it to line }
    }
    // If every line is older than afterTimestampS, no line is skipped.
    val postBootFallback = afterTimestampS != null && stamped.isNotEmpty() && stamped.all { (stamp, _) -> stamp < afterTimestampS }
    for ((stamp, line) in stamped) {
        // latest also counts skipped lines; when no line has a timestamp, afterTimestampS is
        // returned unchanged.
        latest = maxOf(latest ?: stamp, stamp)
        if (!postBootFallback && afterTimestampS != null && stamp <= afterTimestampS) continue
        if ("resetBatteryMeter=(1)" in line) driverReset = true
        if ("Battery full and disable charging" in line) realFull = true
    }
    return KernelBatteryEvents(driverReset, realFull, latest ?: afterTimestampS)
}

fun capacityFor(model: String, qmax: Int?): Int? {
    val normalized = model.lowercase().replace(" ", "")
    val catalog = CAPACITY_MAH_BY_MODEL.entries.firstOrNull { it.key in normalized }?.value
    // The smaller of the catalog value and qmax wins, so 4000 and 3800 give 3800; the result is
    // null when neither is known.
    return listOfNotNull(catalog, qmax).minOrNull()
}

private val KERNEL_TIMESTAMP = Regex("^\\[\\s*(\\d+\\.\\d+)]")
private val CAPACITY_MAH_BY_MODEL = mapOf("it801" to 4000, "m8pro" to 5000, "zl809" to 5000)
