/*
 * Pure functions and thresholds that decide, from state of charge, voltage and charge-counter
 * readings, whether charging should be stopped, resumed or disabled. Callers carry VoltageReads
 * streaks across samples with the next*Reads functions and pass the counts into
 * nextActionForAppSoc. That function checks confirmed low voltage first, then low SOC, and then
 * applies the 75/60 hysteresis of nextAction to the lowest available estimate. Helpers cover
 * command effect, latch validity and expiry, retry backoff and the startup delay before STOP.
 */
package com.lorrerio.attivitapp_tablet.battery

/**
 * Decisione pura di protezione batteria (testabile senza Android).
 * Isteresi: STOP a 75% in carica, RESUME a <=60%.
 * Bassa tensione: DISABLE sotto 3450 mV (2 letture), RESUME_LOW_VOLTAGE dopo 2 letture di ripresa
 * (soglia di ripresa 3550 mV).
 */
const val HOLD_STOP_AT_PERCENT = 75
/**
 * Between 61 and 74 percent nothing changes: a stopped charge stays stopped and a running charge
 * keeps running.
 */
const val HOLD_RESUME_AT_PERCENT = 60
const val STARTUP_STOP_DELAY_MS = 5 * 60_000L
const val RETRY_DELAY_MS = 120_000L
const val MAX_COMMAND_ATTEMPTS = 3

const val VOLTAGE_LOW_MV = 3450
const val VOLTAGE_RESUME_MV = 3550
const val VOLTAGE_CONFIRM_READS = 2
/** Le letture consecutive voltage/Android devono distare almeno questo tempo. */
const val VOLTAGE_READ_MIN_INTERVAL_MS = 25_000L
/** Soglia Android (BatteryManager), inclusa, sotto cui si sblocca la carica. */
const val LOW_BATTERY_PERCENT = 15
const val ANDROID_LOW_CONFIRM_READS = 2

/** Variazione minima (mAh) del contatore per giudicare l'effetto di un comando. */
private const val MIN_FUEL_GAUGE_TREND_MAH = 10

/** Tensione minima (mV) per considerare plausibile una piena Android. */
const val FULL_ANCHOR_MIN_MV = 4050

/**
 * Tensione di riarmo dopo la piena: volutamente più BASSA di
 * FULL_ANCHOR_MIN_MV (isteresi).
 */
const val REARM_MIN_MV = 4000
const val REARM_CONFIRM_READS = 2

/** Tre paused_hold_battery recenti (entro 7 giorni) = latch permanente. */
const val MAX_LOW_BATTERY_LATCHES = 3
/**
 * Seven days in ms (604,800,000). recentLatches keeps latches aged from 0 up to, but not
 * including, this.
 */
const val LOW_BATTERY_LATCH_WINDOW_MS = 7L * 24 * 60 * 60_000L
/**
 * commandRetryDelayMs doubles this base per failure and clamps at the max: failures 1, 2, 3, 4 and
 * 5 give 30, 60, 120, 240 and 240 minutes, and 0 or fewer gives 30.
 */
const val COMMAND_RETRY_BASE_MS = 30L * 60_000L
const val COMMAND_RETRY_MAX_MS = 4L * 60L * 60_000L

/**
 * Counts matching readings spaced at least VOLTAGE_READ_MIN_INTERVAL_MS apart, and any
 * non-matching reading clears the streak. Example: matches at 0 s, 10 s and 30 s give counts 1, 1
 * and 2, because spacing is measured from the last counted reading, not the last seen one.
 */
fun nextConsecutiveReads(reads: VoltageReads, nowMs: Long, matches: Boolean): VoltageReads {
    if (!matches) return VoltageReads()
    val last = reads.lastCountedMs
    if (last != null && nowMs - last < VOLTAGE_READ_MIN_INTERVAL_MS) return reads
    return VoltageReads(reads.count + 1, nowMs)
}

/**
 * A reading counts only when the voltage is above 0 and strictly below thresholdMv, so a 0 or
 * negative reading breaks the streak.
 */
fun nextVoltageReads(
    reads: VoltageReads,
    nowMs: Long,
    voltageMv: Int,
    thresholdMv: Int,
): VoltageReads = nextConsecutiveReads(reads, nowMs, voltageMv in 1 until thresholdMv)

fun nextAndroidLowReads(
    reads: VoltageReads,
    nowMs: Long,
    androidSoc: Int,
): VoltageReads =
    nextConsecutiveReads(
        reads,
        nowMs,
        androidSoc in 0..LOW_BATTERY_PERCENT,
    )

/**
 * Checks run in order: unplugged gives NONE, then 0..15 gives RESUME_LOW_SOC even when not
 * stopped, then an out-of-range SOC can only lift an app stop. Example: running at 75 gives STOP,
 * 70 keeps either state, and stopped at 60 gives RESUME.
 */
fun nextAction(soc: Int, plugged: Boolean, stoppedByApp: Boolean): ProtectionAction {
    if (!plugged) return ProtectionAction.NONE
    if (soc in 0..LOW_BATTERY_PERCENT) return ProtectionAction.RESUME_LOW_SOC
    if (soc !in 0..100) return if (stoppedByApp) ProtectionAction.RESUME else ProtectionAction.NONE

    return when {
        soc >= HOLD_STOP_AT_PERCENT && !stoppedByApp -> ProtectionAction.STOP
        soc <= HOLD_RESUME_AT_PERCENT && stoppedByApp -> ProtectionAction.RESUME
        else -> ProtectionAction.NONE
    }
}

/**
 * Decide l'azione di protezione. La bassa tensione confermata precede ogni altro
 * criterio; poi un SOC basso (0..15%) da Android, fuel gauge o App porta a
 * RESUME_LOW_SOC. Altrimenti si usa min(App, Android, contatore) come stima
 * conservativa.
 */
fun nextActionForAppSoc(
    appSoc: Int?,
    plugged: Boolean,
    stoppedByApp: Boolean,
    androidSoc: Int = -1,
    fuelGaugeSoc: Int = -1,
    voltageLowReads: Int = 0,
    voltageResumeReads: Int = 0,
    stopAllowed: Boolean = true,
    androidLowReads: Int = if (androidSoc in 0..LOW_BATTERY_PERCENT) {
        // Without an explicit count, a low Android SOC is taken as already confirmed, so only
        // callers passing the real streak get the two-read check.
        ANDROID_LOW_CONFIRM_READS
    } else {
        0
    },
): ProtectionAction {
    if (!plugged) return ProtectionAction.NONE

    // Bassa tensione confermata: disabilita prima di ogni altro criterio.
    if (voltageLowReads >= VOLTAGE_CONFIRM_READS) return ProtectionAction.DISABLE

    // Carica fermata dall'app e ripresa della tensione confermata.
    if (stoppedByApp && voltageResumeReads >= VOLTAGE_CONFIRM_READS) {
        return ProtectionAction.RESUME_LOW_VOLTAGE
    }

    // Una singola lettura Android <=15 può essere a ridosso del floor; richiedere
    // la 2ª (≥25s dopo) conferma, come già avviene per il ramo voltage.
    val confirmedAndroidSoc =
        if (androidSoc in 0..LOW_BATTERY_PERCENT && androidLowReads < ANDROID_LOW_CONFIRM_READS) {
            -1 // ancora 1ª lettura: non usarla
        } else {
            androidSoc
        }

    // Basso batteria percentuale: 1) Android, 2) stima contatore fuel gauge.
    if (confirmedAndroidSoc in 0..LOW_BATTERY_PERCENT || fuelGaugeSoc in 0..LOW_BATTERY_PERCENT) {
        return ProtectionAction.RESUME_LOW_SOC
    }
    if (appSoc in 0..LOW_BATTERY_PERCENT) {
        return ProtectionAction.RESUME_LOW_SOC
    }
    // With no app estimate the Android and fuel gauge values skip the hysteresis, and only an
    // existing app stop is lifted.
    if (appSoc == null) return if (stoppedByApp) ProtectionAction.RESUME else ProtectionAction.NONE
    var effectiveSoc: Int = appSoc
    // Only 0..100 values lower the estimate, so -1 defaults are ignored. Example: app 80, Android
    // 72 and fuel gauge -1 give 72, which is below 75, so a running charge is not stopped.
    listOf(confirmedAndroidSoc, fuelGaugeSoc)
        .filter { it in 0..100 }
        .forEach { effectiveSoc = minOf(effectiveSoc, it) }
    // Only STOP is held back by stopAllowed. RESUME still passes during the startup delay.
    val action = nextAction(effectiveSoc, plugged, stoppedByApp)
    return when {
        // Stop non ancora consentito: nessuna azione.
        action == ProtectionAction.STOP && !stopAllowed -> ProtectionAction.NONE
        else -> action
    }
}

/** In stop: carica deve scendere di almeno 10 mAh; in resume deve salire. */
fun trendResult(stop: Boolean, beforeMah: Int, afterMah: Int): TrendResult {
    // Example: a stop with 1200 mAh before and 1185 after gives 15, EFFECTIVE. 1200 to 1195 gives
    // 5, INCONCLUSIVE, and a rise to 1212 gives -12, NOT_EFFECTIVE.
    val effect = if (stop) beforeMah - afterMah else afterMah - beforeMah
    return when {
        effect >= MIN_FUEL_GAUGE_TREND_MAH -> TrendResult.EFFECTIVE
        effect <= -MIN_FUEL_GAUGE_TREND_MAH -> TrendResult.NOT_EFFECTIVE
        else -> TrendResult.INCONCLUSIVE
    }
}

/** Un latch vale solo se salvato nello stesso boot corrente. */
fun shouldHonourLatch(savedBootId: String?, bootId: String?): Boolean =
    savedBootId != null && savedBootId == bootId

/** Latch recenti (entro la finestra), ordinati cronologicamente. */
fun recentLatches(latchTimesMs: List<Long>, nowMs: Long): List<Long> =
    latchTimesMs
        .filter { nowMs - it in 0 until LOW_BATTERY_LATCH_WINDOW_MS }
        .sorted()

/** ≥3 latch entro la finestra mobile di 7 giorni rendono il latch permanente. */
fun isLatchPermanent(latchTimesMs: List<Long>, nowMs: Long): Boolean =
    recentLatches(latchTimesMs, nowMs).size >= MAX_LOW_BATTERY_LATCHES

/** Backoff comandi: 30min, 1h, 2h, poi cap a 4h. */
fun commandRetryDelayMs(failures: Int): Long =
    (COMMAND_RETRY_BASE_MS shl (failures - 1).coerceIn(0, 4))
        .coerceAtMost(COMMAND_RETRY_MAX_MS)

/** Piena Android plausibile: carica non fermata dall'app e tensione ≥ FULL_ANCHOR_MIN_MV. */
fun isPlausibleAndroidFull(voltageMv: Int, stoppedByApp: Boolean): Boolean =
    !stoppedByApp && voltageMv >= FULL_ANCHOR_MIN_MV

/** Lo STOP è consentito solo dopo STARTUP_STOP_DELAY_MS dall'inizializzazione. */
fun isStopAllowed(nowMs: Long, initMs: Long): Boolean =
    nowMs - initMs >= STARTUP_STOP_DELAY_MS
