/*
 * Raises one low-battery alert per drop, using a persisted noticed flag and a hysteresis band.
 * With the defaults, level 14 alerts once and 17 stays silent. Only a reading of 20 or more clears
 * the flag, so a later drop to 15 alerts again.
 */
package com.lorrerio.restlibrary.events

class BatteryLowGate(
    private val store: Store,
    private val lowPercent: Float = 15f,
    private val rearmPercent: Float = 20f,
) {

    interface Store {
        fun isNoticed(): Boolean
        fun setNoticed(noticed: Boolean)
    }

    @Synchronized
    fun onLevel(level: Float, alertAllowed: Boolean = true): Boolean {
        if (level < 0f) return false
        val noticed = store.isNoticed()
        if (level >= rearmPercent) {
            if (noticed) store.setNoticed(false)
            return false
        }
        if (level <= lowPercent && !noticed && alertAllowed) {
            store.setNoticed(true)
            return true
        }
        return false
    }
}
