/*
 * Static helpers that report how many times the device has booted and how long it has been up
 * since the last boot, callable from Java through JvmStatic.
 */
package com.lorrerio.restlibrary.utils

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

object BootInfo {

    /**
     * Numero di avvii del sistema.
     * Legge Settings.Global.BOOT_COUNT ("boot_count").
     *
     * @return numero di boot, oppure null se non disponibile
     */
    @JvmStatic
    fun bootCount(context: Context?): Long? {
        if (context == null) return null
        // BOOT_COUNT exists from API 24 (N); older releases fall through to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return try {
                val cr: ContentResolver = context.contentResolver
                val v = Settings.Global.getInt(cr, Settings.Global.BOOT_COUNT)
                v.toLong()
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Tempo trascorso in millisecondi dall'ultimo avvio del sistema.
     * Usa SystemClock.elapsedRealtime(), che include anche il tempo passato in "deep sleep".
     */
    @JvmStatic
    fun uptimeMs(): Long {
        return SystemClock.elapsedRealtime()
    }
}
