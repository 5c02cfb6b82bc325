/*
 * Wraps the system PowerManager in static helpers that report the device thermal state as text for
 * logging. init must run first: it stores the service in the lateinit field, logs the current
 * status and registers a listener that only logs each change. getThermalStatus then reads that
 * field, so calling it before init throws UninitializedPropertyAccessException.
 */
package com.lorrerio.restlibrary.utils

import android.content.Context
import android.os.Build
import android.os.PowerManager

class AttivitappPowerManager {

    companion object{

        private lateinit var powerManager: PowerManager

        fun init(context: Context){
            powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

            if (Build.VERSION.SDK_INT>=29){
                Logger.info("currentStatus=${powerManager.currentThermalStatus}")

                powerManager.addThermalStatusListener { currentStatus ->

                    Logger.info("Listener currentStatus=$currentStatus")
                }
            }
        }

        fun getThermalStatus():String{

            // Below API 29 the status is not queried at all, and any integer outside the seven
            // known constants also maps to UNKNOWN.
            if (Build.VERSION.SDK_INT>=29){
                return when(powerManager.currentThermalStatus){
                    PowerManager.THERMAL_STATUS_NONE-> "THERMAL_STATUS_NONE"
                    PowerManager.THERMAL_STATUS_LIGHT-> "THERMAL_STATUS_LIGHT"
                    PowerManager.THERMAL_STATUS_MODERATE-> "THERMAL_STATUS_MODERATE"
                    PowerManager.THERMAL_STATUS_SEVERE-> "THERMAL_STATUS_SEVERE"
                    PowerManager.THERMAL_STATUS_CRITICAL-> "THERMAL_STATUS_CRITICAL"
                    PowerManager.THERMAL_STATUS_EMERGENCY-> "THERMAL_STATUS_EMERGENCY"
                    PowerManager.THERMAL_STATUS_SHUTDOWN-> "THERMAL_STATUS_SHUTDOWN"
                    else -> "UNKNOWN"
                }
            }
            else
                return "UNKNOWN"
        }

    }
}
