/*
 * A device event for the server (turn on/off, power, battery, network, pairing, queue failures,
 * upgrades, customer actions): its type and value, optionally the kind and id of the object it is
 * about, stamped when built with the device id, a per-device sequence number
 * (EventSequence) and the UTC time. Serializable, as PostEventJob persists it in the job queue;
 * the context is read in the constructor and not kept.
 */
package com.lorrerio.restlibrary.model.event

import android.content.Context
import com.lorrerio.restlibrary.events.EventSequence
import com.lorrerio.restlibrary.model.DeviceID
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Event @JvmOverloads constructor(
    context: Context?,
    val type: String,
    val value: String?,
    val ref_type: String? = null,
    val ref_id: String? = null
) : Serializable {

    val device_id: String? = context?.let { DeviceID.get(it) }
    val seq: Long? = EventSequence.next(context)
    val created_at: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

    /** The event types posted by name (type.name). */
    enum class TYPE { network, internet, linked, power, queue, upgrade }

    /** The event values posted by name (value.name). */
    enum class VALUE { on, off, ping_cancelled, ping_failed, updater }

    companion object {
        private const val serialVersionUID = 1L
    }
}
