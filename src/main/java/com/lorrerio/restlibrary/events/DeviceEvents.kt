/*
 * Turns device state changes into posted events. Network, internet, linked and power changes go
 * through debounced StableStateReporter instances, which keep the last sent value in a private
 * preferences file. Low battery goes through BatteryLowGate and posts directly. All reporters live
 * in one lazily built holder tied to the application context, and their delayed tasks run on the
 * main looper.
 */
package com.lorrerio.restlibrary.events

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.battery.ChargeControlReporter
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.utils.Logger

object DeviceEvents {

    private const val PREFS = "device_event_state"
    private const val PREF_BATTERY_LOW_NOTICED = "battery_low_noticed"

    const val NETWORK_DELAY_MS = 10_000L
    const val LINKED_DELAY_MS = 30_000L
    const val POWER_DELAY_MS = 45_000L

    @Volatile
    private var reporters: Reporters? = null

    /**
     * Built once. Each reporter keys its stored value by the event type name, so the four types
     * never share state.
     */
    private class Reporters(context: Context) {

        private val app = context.applicationContext
        private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        private val handler = Handler(Looper.getMainLooper())
        private val store = object : StableStateReporter.Store {
            override fun get(key: String): String? = prefs.getString(key, null)
            override fun put(key: String, value: String) = prefs.edit { putString(key, value) }
        }
        private val scheduler = object : StableStateReporter.Scheduler {
            override fun schedule(delayMs: Long, task: Runnable) { handler.postDelayed(task, delayMs) }
            override fun cancel(task: Runnable) { handler.removeCallbacks(task) }
        }

        /**
         * The Event is built when a value is reported, not when the delay ends, so a posted event
         * reflects the time of the change.
         */
        fun reporter(type: Event.TYPE, delayMs: Long): StableStateReporter<Event> = StableStateReporter(
            store = store,
            key = type.name,
            delayMs = delayMs,
            scheduler = scheduler,
            capture = { value -> Event(app, type.name, value) },
            post = { event ->
                Logger.info("device event ${event.type}")
                RestClient.getInstance().postEvent(event)
            },
        )

        val network = reporter(Event.TYPE.network, NETWORK_DELAY_MS)
        val internet = reporter(Event.TYPE.internet, NETWORK_DELAY_MS)
        val linked = reporter(Event.TYPE.linked, LINKED_DELAY_MS)
        val power = reporter(Event.TYPE.power, POWER_DELAY_MS)

        val batteryLow = BatteryLowGate(object : BatteryLowGate.Store {
            private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app)
            override fun isNoticed(): Boolean = defaultPrefs.getBoolean(PREF_BATTERY_LOW_NOTICED, false)
            override fun setNoticed(noticed: Boolean) = defaultPrefs.edit { putBoolean(PREF_BATTERY_LOW_NOTICED, noticed) }
        })
    }

    /**
     * Double-checked locking on the volatile field ensures only one Reporters is created, even if
     * threads race on first use.
     */
    private fun get(context: Context): Reporters = reporters ?: synchronized(this) {
        reporters ?: Reporters(context).also { reporters = it }
    }

    @JvmStatic
    fun network(context: Context, available: Boolean) = get(context).network.report(available.toString())

    @JvmStatic
    fun internet(context: Context, available: Boolean) = get(context).internet.report(available.toString())

    @JvmStatic
    fun linked(context: Context, paired: Boolean) = get(context).linked.report(paired.toString())

    @JvmStatic
    fun powerConnected(context: Context) = get(context).power.report("true")

    /**
     * A disconnect is reported as charge_suspended instead of false when charging was stopped by
     * the app or the battery still reads as plugged in.
     */
    @JvmStatic
    fun powerDisconnected(context: Context) = get(context).power.report(if (isChargeSuspended(context)) "charge_suspended" else "false")

    private fun isChargeSuspended(context: Context): Boolean {
        if (ChargeControlReporter.state == "stopped_by_app") return true
        // Registering with a null receiver returns the sticky battery intent without subscribing;
        // a missing intent or extra counts as unplugged.
        val battery = context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) > 0
    }

    @JvmOverloads
    @JvmStatic
    fun batteryLevel(context: Context, level: Float, alertAllowed: Boolean = true): Boolean {
        // The gate decides. Only an accepted reading posts a power/battery_low event, skipping the
        // debounce, and the return value tells the caller whether an alert fired.
        if (!get(context).batteryLow.onLevel(level, alertAllowed)) return false
        RestClient.getInstance().postEvent(Event(context.applicationContext, "power", "battery_low"))
        return true
    }
}
