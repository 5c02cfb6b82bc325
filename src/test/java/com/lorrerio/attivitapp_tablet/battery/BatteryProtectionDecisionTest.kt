package com.lorrerio.attivitapp_tablet.battery

import com.lorrerio.attivitapp_tablet.battery.ProtectionAction.DISABLE
import com.lorrerio.attivitapp_tablet.battery.ProtectionAction.NONE
import com.lorrerio.attivitapp_tablet.battery.ProtectionAction.RESUME
import com.lorrerio.attivitapp_tablet.battery.ProtectionAction.RESUME_LOW_SOC
import com.lorrerio.attivitapp_tablet.battery.ProtectionAction.RESUME_LOW_VOLTAGE
import com.lorrerio.attivitapp_tablet.battery.ProtectionAction.STOP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** hold_80: the decisions at their thresholds, the safety resumes, the verification and the latches. */
class BatteryProtectionDecisionTest {

    private fun decide(appSoc: Int?, stopped: Boolean, plugged: Boolean = true, android: Int = -1,
                       lowReads: Int = 0, resumeReads: Int = 0, stopAllowed: Boolean = true, androidLowReads: Int = 0) =
        nextActionForAppSoc(appSoc, plugged, stopped, android, -1, lowReads, resumeReads, stopAllowed, androidLowReads)

    @Test
    fun stopsAt75AndResumesAt60WithHysteresis() {
        assertEquals(NONE, decide(74, stopped = false))
        assertEquals(STOP, decide(75, stopped = false))
        assertEquals(NONE, decide(61, stopped = true))
        assertEquals(RESUME, decide(60, stopped = true))
        assertEquals(NONE, decide(90, stopped = false, plugged = false))
        // The lowest estimate decides: Android's 72 keeps a charge at app 80 running.
        assertEquals(NONE, decide(80, stopped = false, android = 72))
        // During the start-up delay a stop waits, a resume does not.
        assertEquals(NONE, decide(80, stopped = false, stopAllowed = false))
        assertEquals(RESUME, decide(50, stopped = true, stopAllowed = false))
        assertFalse(isStopAllowed(STARTUP_STOP_DELAY_MS - 1, 0))
        assertTrue(isStopAllowed(STARTUP_STOP_DELAY_MS, 0))
        // Without an app estimate only an app stop is lifted.
        assertEquals(RESUME, decide(null, stopped = true, android = 80))
        assertEquals(NONE, decide(null, stopped = false, android = 80))
    }

    @Test
    fun lowVoltageAndLowSocResumeBeforeTheHysteresis() {
        assertEquals(DISABLE, decide(80, stopped = true, lowReads = VOLTAGE_CONFIRM_READS))
        assertEquals(RESUME_LOW_VOLTAGE, decide(70, stopped = true, resumeReads = VOLTAGE_CONFIRM_READS))
        assertEquals(NONE, decide(70, stopped = false, resumeReads = VOLTAGE_CONFIRM_READS))
        // Android at 15 % counts once confirmed by a second read; a single read is ignored.
        assertEquals(NONE, decide(70, stopped = true, android = 15, androidLowReads = 1))
        assertEquals(RESUME_LOW_SOC, decide(70, stopped = true, android = 15, androidLowReads = 2))
        assertEquals(RESUME_LOW_SOC, decide(15, stopped = false))

        // Reads count only 25 s apart and a good read breaks the streak.
        var reads = nextVoltageReads(VoltageReads(), 0, 3400, VOLTAGE_LOW_MV)
        reads = nextVoltageReads(reads, 10_000, 3400, VOLTAGE_LOW_MV)
        assertEquals(1, reads.count)
        reads = nextVoltageReads(reads, 25_000, 3449, VOLTAGE_LOW_MV)
        assertEquals(2, reads.count)
        assertEquals(0, nextVoltageReads(reads, 60_000, VOLTAGE_LOW_MV, VOLTAGE_LOW_MV).count)
    }

    @Test
    fun verificationJudgesTheCounterTrendAfterTheCommand() {
        assertEquals(TrendResult.EFFECTIVE, trendResult(stop = true, beforeMah = 1200, afterMah = 1190))
        assertEquals(TrendResult.INCONCLUSIVE, trendResult(stop = true, beforeMah = 1200, afterMah = 1191))
        assertEquals(TrendResult.NOT_EFFECTIVE, trendResult(stop = true, beforeMah = 1200, afterMah = 1210))
        assertEquals(TrendResult.EFFECTIVE, trendResult(stop = false, beforeMah = 1200, afterMah = 1210))

        // After a stop the counter rising 10 mAh over a minute from its lowest point is charging.
        val detector = StopLossDetector()
        detector.onSample(0, 1000)
        detector.onSample(30_000, 995)
        detector.onSample(80_000, 1004)
        assertFalse(detector.chargingDetected)
        detector.onSample(90_000, 1005)
        assertTrue(detector.chargingDetected)
        // An impossible jump resets the watch.
        detector.onSample(91_000, 2000)
        assertFalse(detector.chargingDetected)
    }

    @Test
    fun latchesHoldForTheBootAndBecomePermanentAtThreeInSevenDays() {
        assertTrue(shouldHonourLatch("boot-a", "boot-a"))
        assertFalse(shouldHonourLatch("boot-a", "boot-b"))
        assertFalse(shouldHonourLatch(null, null))

        val now = 10 * LOW_BATTERY_LATCH_WINDOW_MS
        assertTrue(isLatchPermanent(listOf(now - 1000, now - 2000, now), now))
        assertFalse(isLatchPermanent(listOf(now - LOW_BATTERY_LATCH_WINDOW_MS, now - 2000, now), now))

        assertEquals(30 * 60_000L, commandRetryDelayMs(1))
        assertEquals(120 * 60_000L, commandRetryDelayMs(3))
        assertEquals(COMMAND_RETRY_MAX_MS, commandRetryDelayMs(9))
    }

    @Test
    fun appSocFollowsTheCounterAcrossResetsAndJumps() {
        val tracker = AppSocTracker(capacityMah = 4000)
        var state = tracker.update(AppSocState(), GaugeSample(0, 0, false, false, "b"))
        assertNull(tracker.socPercent(state))
        state = tracker.anchorAtAndroidFull(state, GaugeSample(0, 0, false, false, "b"))
        // 1000 mAh over 20 min is a real discharge.
        state = tracker.update(state, GaugeSample(1_200_000, -1000, false, false, "b"))
        assertEquals(75, tracker.socPercent(state))
        // A counter jump back to 0 one second later is a driver reset, not a charge.
        state = tracker.update(state, GaugeSample(1_201_000, 0, false, false, "b"))
        assertEquals(75, tracker.socPercent(state))
        // A new boot drops the anchor.
        state = tracker.update(state, GaugeSample(1_000, 0, false, false, "c"))
        assertNull(tracker.socPercent(state))
    }
}
