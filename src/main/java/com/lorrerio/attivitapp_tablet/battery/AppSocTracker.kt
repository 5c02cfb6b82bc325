/*
 * Turns raw gauge counter samples into an app-side charge percentage that holds up across counter
 * resets and jumps. Each sample goes through update, which returns a new AppSocState that must be
 * passed into the next call. anchorAtAndroidFull re-anchors at a known full charge, and socPercent
 * reads the result. The adjusted counter, which is the last reading plus the offset, is zero at
 * full and negative below it.
 */
package com.lorrerio.attivitapp_tablet.battery

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A pending reset resolves after 30 s, jumps after gaps over 10 min are not compensated, and
 * anchors expire after 7 days.
 */
class AppSocTracker(
    private val capacityMah: Int,
    private val maxPhysicalCurrentMa: Int = MAX_PHYSICAL_CURRENT_MA,
    private val jumpMarginMah: Int = JUMP_MARGIN_MAH,
    private val resetVisibleAfterMs: Long = 30_000,
    private val maxCompensableGapMs: Long = 600_000,
    private val maxAnchorAgeMs: Long = 604_800_000,
) {
    fun update(state: AppSocState, sample: GaugeSample): AppSocState {
        var offset = state.offsetMah
        var anchor = state.anchorUptimeMs
        var pending = state.pendingReset
        val last = state.lastCarMah
        val lastUptime = state.lastUptimeMs
        // A new boot or a backwards uptime invalidates all tracked state.
        if (sample.bootId != state.bootId || lastUptime != null && sample.uptimeMs < lastUptime)
            return AppSocState(lastCarMah = sample.batCarMah, lastUptimeMs = sample.uptimeMs, bootId = sample.bootId)

        val car = sample.batCarMah
        // A reported reset is held until the counter visibly jumps or 30 s pass, so the offset
        // changes only once the post-reset value can be seen.
        if ((sample.driverResetReported || sample.realFullReported) && last != null && lastUptime != null) {
            pending = PendingReset(
                carBeforeMah = last,
                carBeforeUptimeMs = lastUptime,
                reportedUptimeMs = sample.uptimeMs,
                realFull = sample.realFullReported || pending?.realFull == true,
            )
        }

        if (pending != null) {
            val jump = abs(car - pending.carBeforeMah) > maxPhysicalDelta(sample.uptimeMs - pending.carBeforeUptimeMs)
            val displayed = sample.uptimeMs - pending.reportedUptimeMs >= resetVisibleAfterMs
            if (jump || displayed) {
                // A real full starts fresh at offset 0, while a plain reset carries the pre-reset
                // counter into the offset.
                if (pending.realFull) {
                    anchor = sample.uptimeMs
                    offset = 0
                } else {
                    offset += pending.carBeforeMah
                }
                pending = null
            }
        } else if (last != null && lastUptime != null) {
            val gap = sample.uptimeMs - lastUptime
            // Example: last is -500, car is 0 and the gap is 1 s, which allows 30 mAh; the 500
            // jump adds -500 to the offset, so with an offset that was 0 the adjusted value stays
            // -500.
            if (abs(car - last) > maxPhysicalDelta(gap)) {
                if (gap > maxCompensableGapMs) {
                    anchor = null
                    offset = 0
                } else {
                    offset += last - car
                }
            }
        }

        if (anchor != null && sample.uptimeMs - anchor > maxAnchorAgeMs) anchor = null
        // The adjusted counter never goes above the full-charge anchor.
        if (anchor != null && car + offset > 0) offset = -car

        return AppSocState(
            offsetMah = offset,
            anchorUptimeMs = anchor,
            lastCarMah = car,
            lastUptimeMs = sample.uptimeMs,
            pendingReset = pending,
            bootId = sample.bootId,
        )
    }

    /**
     * Sets the offset to minus the counter, so the current sample reads as zero, which is full.
     */
    fun anchorAtAndroidFull(state: AppSocState, sample: GaugeSample) = state.copy(
        offsetMah = -sample.batCarMah,
        anchorUptimeMs = sample.uptimeMs,
        lastCarMah = sample.batCarMah,
        lastUptimeMs = sample.uptimeMs,
        pendingReset = null,
        bootId = sample.bootId,
    )

    fun socPercent(state: AppSocState): Int? {
        if (state.anchorUptimeMs == null) return null
        val last = state.lastCarMah ?: return null
        // Example: with capacity 4000, an adjusted value of -1000 gives 100 - 25 = 75.
        return ((100.0 + (last + state.offsetMah) * 100.0 / capacityMah).roundToInt()).coerceIn(0, 100)
    }

    private fun maxPhysicalDelta(elapsedMs: Long): Long =
        maxPhysicalCounterDelta(elapsedMs, maxPhysicalCurrentMa, jumpMarginMah)
}
