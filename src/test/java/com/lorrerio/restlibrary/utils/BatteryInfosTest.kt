/*
 * Drives the BatteryInfos singleton with the system's battery and power broadcasts, then checks
 * the values it keeps and the order in which a registered listener hears of them. A battery change
 * reaches listeners as level/temperature. A later plug or unplug broadcast overrides the charging
 * status that the battery change carried.
 */
package com.lorrerio.restlibrary.utils

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryInfosTest {

    @Before
    fun forgetTheInstanceOfAnEarlierTest() {
        // One BatteryInfos a process: an earlier test's instance listens on that test's Application.
        BatteryInfos::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun readsTheBatteryAndTellsListenersOfPlugAndUnplug() {
        val app = RuntimeEnvironment.getApplication()
        val infos = BatteryInfos.getInstance(app)
        val heard = mutableListOf<String>()
        infos.addListener(object : BatteryInfos.PowerCallback {
            override fun onConnected() { heard.add("connected") }
            override fun onDisconnected() { heard.add("disconnected") }
            override fun onBatteryChanged(battery: Float, temperature: Float) { heard.add("$battery/$temperature") }
        })

        // Level 150 of scale 200 gives 75 percent, and temperature 312 is read in tenths, so 31.2
        // degrees. The broadcast is sent sticky, as the system keeps this one.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        // Broadcasts reach the registered receivers only when the main looper runs.
        shadowOf(app.mainLooper).idle()

        assertEquals(75f, infos.level)
        assertEquals(31.2f, infos.temperature)
        // Not charging despite the CHARGING status, because the unplug broadcast came after it.
        assertFalse(infos.isCharging)
        assertEquals(listOf("75.0/31.2", "disconnected"), heard)

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(app.mainLooper).idle()
        assertTrue(infos.isCharging)
        assertEquals("connected", heard.last())
    }
}
