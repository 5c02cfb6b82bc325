/*
 * Checks passContent on NDEF messages. A URI record, a text record and a smart poster wrapping a
 * URI record each yield the pass string. A null message gives "unknown", while a record of another
 * kind gives an empty string, so the caller can tell the two cases apart.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.Application
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NdefPassContentTest {

    @Test
    fun readsThePassFromUriTextAndSmartPosterRecords() {
        val uri = NdefRecord.createUri("https://pass.example/p/ABC123")
        assertEquals("https://pass.example/p/ABC123", passContent(NdefMessage(uri)))
        // A text record's payload holds a status byte and the language code "it" before its text,
        // and only "PASS-42" is expected back.
        val text = NdefRecord.createTextRecord("it", "PASS-42")
        assertEquals("PASS-42", passContent(NdefMessage(text)))
        // The smart poster is built by hand: its payload is a whole nested NDEF message, so
        // passContent has to look inside it to reach the URI.
        val poster = NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, ByteArray(0),
            NdefMessage(uri).toByteArray())
        assertEquals("https://pass.example/p/ABC123", passContent(NdefMessage(poster)))
    }

    @Test
    fun noMessageAndForeignRecordsAreToldApart() {
        assertEquals("unknown", passContent(null))
        val mime = NdefRecord.createMime("text/plain", "x".toByteArray())
        // A MIME record is a record passContent does not read, unlike the missing message above.
        assertEquals("", passContent(NdefMessage(mime)))
    }
}
