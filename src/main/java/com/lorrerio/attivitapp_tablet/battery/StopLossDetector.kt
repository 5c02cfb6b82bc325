/*
 * Watches counter samples after charging is stopped and flags ongoing charging once the counter
 * climbs far and long enough above its lowest point. onSample must get samples in uptime order.
 * Each sample either resets on a backward clock or implausible jump, extends a rise above the
 * stored minimum, or becomes the new minimum.
 */
package com.lorrerio.attivitapp_tablet.battery

import kotlin.math.abs

/**
 * Rileva che la carica continua dopo uno STOP: il contatore sale di almeno
 * [minRiseMah] rispetto al minimo locale, per almeno [minRiseDurationMs].
 * Un uptime all'indietro o un salto del contatore fisicamente impossibile
 * azzera lo stato.
 */
class StopLossDetector(
    private val minRiseMah: Int = 10,
    private val minRiseDurationMs: Long = 60_000L,
) {
    private var lastUptimeMs: Long? = null
    private var lastCounterMah = 0
    private var hasMin = false
    private var minCounterMah = 0
    private var minUptimeMs = 0L
    var chargingDetected = false
        private set

    fun reset() {
        lastUptimeMs = null
        hasMin = false
        chargingDetected = false
    }

    fun onSample(uptimeMs: Long, counterMah: Int) {
        val last = lastUptimeMs
        if (last != null) {
            val elapsedMs = uptimeMs - last
            if (elapsedMs < 0L || abs(counterMah - lastCounterMah) > maxPhysicalCounterDelta(elapsedMs)) {
                reset()
            }
        }
        lastUptimeMs = uptimeMs
        lastCounterMah = counterMah

        // Example: minimum 1000 at 0 s and 1012 at 70 s gives detection. The minimum is kept while
        // samples stay above it.
        if (hasMin && counterMah > minCounterMah) {
            chargingDetected = counterMah - minCounterMah >= minRiseMah &&
                uptimeMs - minUptimeMs >= minRiseDurationMs
            return
        }

        // A sample equal to or below the minimum restarts the rise from here.
        hasMin = true
        minCounterMah = counterMah
        minUptimeMs = uptimeMs
        chargingDetected = false
    }
}
