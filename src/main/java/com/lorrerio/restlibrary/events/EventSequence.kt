/*
 * Hands out a persisted, increasing event counter, loading the stored value once per process and
 * saving each increment: a stored 41 makes the next call return 42. A null context yields null and
 * leaves the counter unchanged.
 */
package com.lorrerio.restlibrary.events

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object EventSequence {

    private const val PREFS = "device_event_seq"
    private const val KEY = "seq"

    private var prefs: SharedPreferences? = null
    private var last = 0L

    @JvmStatic
    @Synchronized
    fun next(context: Context?): Long? {
        if (context == null) return null
        val p = prefs ?: context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            prefs = it
            last = it.getLong(KEY, 0L)
        }
        last += 1L
        p.edit { putLong(KEY, last) }
        return last
    }
}
