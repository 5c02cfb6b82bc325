/*
 * Remembers, for each event kind, the boot on which it was last claimed, so a turn-on or turn-off
 * posted by several sources in one boot is sent only once. The companion lazily builds one gate
 * backed by SharedPreferences, with a boot identity made from the boot count and the wall clock
 * minus uptime. postOncePerBoot claims the kind, then posts through RestClient, and releases the
 * claim if queueing throws so that a later caller can try again. The store and the boot-id
 * supplier are passed in, so claim and release use no Android API themselves.
 */
package com.lorrerio.restlibrary.receiver

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.utils.BootInfo
import com.lorrerio.restlibrary.utils.Logger

import kotlin.math.abs

/**
 * Prevents duplicate `TURN_ON`/`TURN_OFF` events within a single boot session: only the first
 * caller that claims a kind for the current boot actually queues the event.
 */
class TurnEventGate(
    private val store: Store,
    private val bootId: () -> BootId
) {

    /**
     * bootCount may be null, and then only bootTimeMs is compared.
     */
    data class BootId(val bootCount: Long?, val bootTimeMs: Long)
    enum class Kind(internal val prefix: String) { ON("on"), OFF("off") }

    /**
     * Keys take the form prefix plus suffix, such as "on_boot_count" or "off_boot_time"; NONE (-1)
     * marks an unset value.
     */
    interface Store {
        fun getLong(key: String, default: Long): Long
        fun putLong(key: String, value: Long)
    }

    // Synchronized so a release() cannot interleave between claim()'s getLong and putLong
    // and undo a concurrent claim.
    @Synchronized
    fun claim(kind: Kind): Boolean {
        val current = bootId()
        val storedCount = store.getLong("${kind.prefix}$KEY_COUNT", NONE)
        val storedTime = store.getLong("${kind.prefix}$KEY_TIME", NONE)
        // A NONE time means the kind was never claimed or was released, so the claim always
        // succeeds.
        if (storedTime != NONE && isSameBoot(current, storedCount, storedTime)) return false
        // A null count is stored as NONE, which makes later checks fall back to comparing times.
        store.putLong("${kind.prefix}$KEY_COUNT", current.bootCount ?: NONE)
        store.putLong("${kind.prefix}$KEY_TIME", current.bootTimeMs)
        return true
    }

    @Synchronized
    fun release(kind: Kind) {
        store.putLong("${kind.prefix}$KEY_TIME", NONE)
        store.putLong("${kind.prefix}$KEY_COUNT", NONE)
    }

    /**
     * When both counts are known, they decide alone: 12 against 12 is the same boot. Otherwise the
     * boot times are compared, so a stored 1,000,000 and a current 1,090,000 differ by 90,000,
     * which is within 120,000 and counts as the same boot.
     */
    private fun isSameBoot(current: BootId, storedCount: Long, storedTime: Long): Boolean =
        if (current.bootCount != null && storedCount != NONE)
            current.bootCount == storedCount
        else
            abs(current.bootTimeMs - storedTime) <= BOOT_TIME_TOLERANCE_MS

    companion object {
        @Volatile
        private var instance: TurnEventGate? = null

        /**
         * The volatile read skips the lock once an instance exists. The second check inside the
         * lock ensures that only one instance is ever stored.
         */
        private fun get(context: Context): TurnEventGate = instance ?: run {
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            synchronized(this) {
                instance ?: TurnEventGate(
                    store = object : Store {
                        override fun getLong(key: String, default: Long) = prefs.getLong(key, default)

                        // commit() writes synchronously.
                        override fun putLong(key: String, value: Long) {
                            prefs.edit().putLong(key, value).commit()
                        }
                    },
                    bootId = { currentBootId(app) }
                ).also { instance = it }
            }
        }

        private fun currentBootId(context: Context): BootId {
            // Estimates the boot moment: a wall clock of 5,000,000 and an uptime of 60,000 give
            // 4,940,000. The estimate moves whenever the wall clock is changed.
            val uptime = SystemClock.elapsedRealtime()
            val now = System.currentTimeMillis()
            return BootId(BootInfo.bootCount(context), now - uptime)
        }

        /**
         * Posts a `TURN_ON` event at most once per boot.
         */
        @JvmStatic
        fun postTurnOnOncePerBoot(context: Context, source: String) {
            postOncePerBoot(context, Kind.ON, Event.VALUE.on, source)
        }

        /**
         * Posts a `TURN_OFF` event at most once per boot.
         */
        @JvmStatic
        fun postTurnOffOncePerBoot(context: Context, source: String) {
            postOncePerBoot(context, Kind.OFF, Event.VALUE.off, source)
        }

        private fun postOncePerBoot(context: Context, kind: Kind, value: Event.VALUE, source: String) {
            val gate = get(context)
            if (!gate.claim(kind)) {
                Logger.info("turn ${value.name} already sent for this boot, skipping ($source)")
                return
            }
            try {
                Logger.info("sending turn ${value.name} ($source)")
                // The claim is released only if this call throws. Once it returns, the kind stays
                // claimed for the rest of this boot.
                RestClient.getInstance().postEvent(Event(context, "turn", value.name))
            } catch (e: Exception) {
                Logger.error("unable to queue turn ${value.name}", e)
                gate.release(kind)
            }
        }

        const val BOOT_TIME_TOLERANCE_MS = 2 * 60_000L

        private const val PREFS = "turn_event_gate"
        private const val KEY_COUNT = "_boot_count"
        private const val KEY_TIME = "_boot_time"
        private const val NONE = -1L
    }
}
