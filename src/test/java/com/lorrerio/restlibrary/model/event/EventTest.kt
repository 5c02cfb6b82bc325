/*
 * Checks how Event stamps itself. With a Context, each event gets a device id shared by all
 * events, a sequence number one above the previous event's and a UTC creation time with
 * milliseconds. Without a Context, the id and number both stay null. The last test round-trips an
 * Event through Java serialization, so Event and its fields must stay Serializable.
 */
package com.lorrerio.restlibrary.model.event

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class EventTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun eventsAreStampedWithDeviceSequenceAndUtcTime() {
        val first = Event(context, Event.TYPE.queue.name, Event.VALUE.ping_failed.name)
        val second = Event(context, "benefits_disallawed", "prize", "user", "u1")

        assertEquals("queue", first.type)
        assertEquals("ping_failed", first.value)
        assertNotNull(first.device_id)
        assertEquals(first.device_id, second.device_id)
        // The counter is shared between events, so two events made in a row differ by exactly one.
        assertEquals(first.seq!! + 1, second.seq)
        assertEquals("user", second.ref_type)
        assertEquals("u1", second.ref_id)
        // If the ISO-8601 pattern does not match, the failure message shows the actual value.
        assertTrue(first.created_at, first.created_at.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
    }

    @Test
    fun withoutContextNothingIsReadAndTheCounterStays() {
        val before = Event(context, "turn", "on").seq!!
        val bare = Event(null, "profile_update", "email")
        assertNull(bare.device_id)
        assertNull(bare.seq)
        // The bare event took no number, so the next event follows the earlier one directly.
        assertEquals(before + 1, Event(context, "turn", "off").seq)
    }

    @Test
    fun survivesTheJobQueuePersistence() {
        val event = Event(context, Event.TYPE.power.name, "charge_suspended")
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(event) } }.toByteArray()
        val back = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as Event
        assertEquals(event.type, back.type)
        assertEquals(event.value, back.value)
        assertEquals(event.seq, back.seq)
        assertEquals(event.created_at, back.created_at)
    }
}
