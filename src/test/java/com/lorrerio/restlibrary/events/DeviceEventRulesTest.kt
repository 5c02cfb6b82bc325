package com.lorrerio.restlibrary.events

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under DeviceEvents: power changes held before posting, and the battery-low alert's re-arm. */
class DeviceEventRulesTest {
    // DeviceEvents.POWER_DELAY_MS: a plug or unplug is posted once it held this long.
    private val POWER_DELAY_MS = 45_000L

    private class Clock : StableStateReporter.Scheduler, StableStateReporter.Store, BatteryLowGate.Store {
        var now = 0L
        val tasks = mutableListOf<Pair<Long, Runnable>>()
        val stored = mutableMapOf<String, String>()
        private var flag = false
        override fun schedule(delayMs: Long, task: Runnable) { tasks.add(now + delayMs to task) }
        override fun cancel(task: Runnable) { tasks.removeAll { it.second === task } }
        override fun get(key: String) = stored[key]
        override fun put(key: String, value: String) { stored[key] = value }
        override fun isNoticed() = flag
        override fun setNoticed(noticed: Boolean) { flag = noticed }
        fun advance(ms: Long) {
            now += ms
            tasks.filter { it.first <= now }.forEach { tasks.remove(it); it.second.run() }
        }
    }

    @Test
    fun aPowerChangeIsPostedOnlyAfterHolding45Seconds() {
        val clock = Clock()
        val posted = mutableListOf<String>()
        val power = StableStateReporter(clock, "power", POWER_DELAY_MS, clock, { it }, { posted.add(it) })
        power.report("true")
        clock.advance(POWER_DELAY_MS)
        // Unplugged and plugged back within the delay: nothing.
        power.report("false")
        clock.advance(POWER_DELAY_MS - 1)
        power.report("true")
        clock.advance(POWER_DELAY_MS)
        // Unplug, a suspended charge and unplug again: only the last value, once.
        power.report("false")
        clock.advance(10_000)
        power.report("charge_suspended")
        clock.advance(10_000)
        power.report("false")
        clock.advance(POWER_DELAY_MS)
        power.report("false")
        clock.advance(POWER_DELAY_MS)
        assertEquals(listOf("true", "false"), posted)
        assertEquals("false", power.lastReported())
    }

    @Test
    fun batteryLowAlertsOncePerDropAndReArmsAt20() {
        val gate = BatteryLowGate(Clock())
        assertTrue(gate.onLevel(15f))
        assertFalse(gate.onLevel(10f))
        assertFalse(gate.onLevel(19f))
        assertFalse(gate.onLevel(14f))
        assertFalse(gate.onLevel(20f))
        // An alert that is not allowed leaves the gate armed.
        assertFalse(gate.onLevel(14f, alertAllowed = false))
        assertTrue(gate.onLevel(14f))
        assertFalse(gate.onLevel(-1f))
    }
}
