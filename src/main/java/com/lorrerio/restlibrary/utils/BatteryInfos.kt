/*
 * The battery as the system last reported it (level in percent, charging, temperature in degrees
 * Celsius), kept by one receiver of the sticky ACTION_BATTERY_CHANGED broadcast and of the power
 * connected/disconnected broadcasts, registered on the application context. Listeners hear each
 * plug, unplug and battery change on the main thread. Until a temperature is reported it reads
 * 25.0, the value that Ping treats as not reported.
 */
package com.lorrerio.restlibrary.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.util.concurrent.CopyOnWriteArrayList

class BatteryInfos private constructor(context: Context) {

    interface PowerCallback {
        fun onConnected()
        fun onDisconnected()
        fun onBatteryChanged(battery: Float, temperature: Float)
    }

    @Volatile
    var level: Float = 0f
        private set

    @Volatile
    var isCharging: Boolean = false
        private set

    @Volatile
    var temperature: Float = UNKNOWN_TEMPERATURE
        private set

    private val listeners = CopyOnWriteArrayList<PowerCallback>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    isCharging = true
                    listeners.forEach { it.onConnected() }
                }
                Intent.ACTION_POWER_DISCONNECTED -> {
                    isCharging = false
                    listeners.forEach { it.onDisconnected() }
                }
                Intent.ACTION_BATTERY_CHANGED -> {
                    read(intent)
                    listeners.forEach { it.onBatteryChanged(level, temperature) }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // System broadcasts: the sticky battery intent comes back at once with the current state.
        context.applicationContext.registerReceiver(receiver, filter)?.let { read(it) }
    }

    private fun read(intent: Intent) {
        val raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (raw >= 0 && scale > 0) level = raw * 100f / scale
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        if (intent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
        }
    }

    fun addListener(callback: PowerCallback?) {
        if (callback != null) listeners.addIfAbsent(callback)
    }

    fun removeListener(callback: PowerCallback?) {
        if (callback != null) listeners.remove(callback)
    }

    companion object {
        const val UNKNOWN_TEMPERATURE = 25.0f

        @Volatile
        private var instance: BatteryInfos? = null

        @JvmStatic
        fun getInstance(context: Context): BatteryInfos = instance ?: synchronized(this) {
            instance ?: BatteryInfos(context).also { instance = it }
        }
    }
}
