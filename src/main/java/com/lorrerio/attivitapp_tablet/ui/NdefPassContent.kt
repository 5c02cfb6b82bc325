/*
 * Converts the first record of a scanned NDEF message into a pass id string, returning a marker
 * when there is no message and an empty string for unsupported or unreadable records. passContent
 * picks a decoder by the record's well-known type: URI records decode through the platform, text
 * records go to textOf, and smart posters go to smartPosterUri. smartPosterUri first rewrites the
 * nested payload's begin and end flags in place with repairBeginAndEnd, then lets NdefMessage
 * parse it. Any exception thrown by these helpers is caught in passContent.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import kotlin.text.Charsets

private val UTF8 = Charsets.UTF_8
private val UTF16 = Charsets.UTF_16BE

// NDEF record header flags.
private const val FLAG_MB = 0x80
private const val FLAG_ME = 0x40
private const val FLAG_SR = 0x10
private const val FLAG_IL = 0x08

// RTD Text status byte: bit 7 selects UTF-16 encoding, bits 4..0 the IANA
// language-code length.
private const val TEXT_UTF16_FLAG = 0x80
private const val TEXT_LANGUAGE_LENGTH_MASK = 0x1F

/** Marker for a pass carrying no NDEF message. */
private const val NO_NDEF = "unknown"

/**
 * Turn raw NDEF message into an id string.
 *
 * Strategy:
 *  - no message / no records -> NO_NDEF
 *  - records that are not well-known -> ""
 *  - RTD_URI records -> decoded URI (pass id)
 *  - RTD_TEXT records -> text content (may be a URI or plain id)
 *  - RTD_SMART_POSTER nested NDEF -> URI extracted from inner records
 *  - Anything else / failure -> ""
 */
fun passContent(message: NdefMessage?): String {
    // Only the first record is read. A null message and an empty record array both give NO_NDEF,
    // which callers can tell apart from the "" returned for an unreadable pass.
    val record = message?.records?.firstOrNull() ?: return NO_NDEF
    return try {
        when {
            record.tnf != NdefRecord.TNF_WELL_KNOWN -> ""
            record.type.contentEquals(NdefRecord.RTD_URI) ->
                record.toUri()?.toString() ?: ""
            record.type.contentEquals(NdefRecord.RTD_TEXT) ->
                textOf(record.payload)
            record.type.contentEquals(NdefRecord.RTD_SMART_POSTER) ->
                smartPosterUri(record.payload)
            else -> ""
        }
    } catch (e: Exception) {
        ""
    }
}

private fun textOf(payload: ByteArray): String {
    val status = payload[0].toInt()
    val charset = if (status and TEXT_UTF16_FLAG != 0) UTF16 else UTF8
    val languageLength = status and TEXT_LANGUAGE_LENGTH_MASK
    // Worked: the payload bytes 0x02 'e' 'n' 'A' 'B' 'C' select UTF-8 with a language length of 2,
    // so decoding starts at offset 3 and takes 6-1-2 = 3 bytes, giving "ABC". An empty payload or
    // a language length past the end throws, and passContent turns that into "".
    return String(payload, 1 + languageLength, payload.size - 1 - languageLength, charset)
}

/** If a smart poster wraps a URI record, extract it instead of the text part.
 *  The MB/ME bits of the payload are repaired before parsing. */
@Throws(FormatException::class)
private fun smartPosterUri(payload: ByteArray): String {
    if (payload.isEmpty()) return ""
    // Rewrites the flag bytes of the array passed in before the NdefMessage constructor parses it.
    repairBeginAndEnd(payload)
    return NdefMessage(payload).records
        .filter { it.tnf == NdefRecord.TNF_WELL_KNOWN && it.type.contentEquals(NdefRecord.RTD_URI) }
        .lastOrNull()?.toUri()?.toString() ?: ""
}

/**
 * Walk the concatenated NDEF records of a smart-poster payload and rewrite
 * the message-begin / message-end flag bits so the sequence is well formed.
 */
private fun repairBeginAndEnd(message: ByteArray) {
    var index = 0
    while (index < message.size) {
        val statusByteIndex = index
        val status = message[index++].toInt() and 0xFF
        if (index >= message.size) break
        val typeLen = message[index++].toInt() and 0xFF
        if (index >= message.size) break
        // A short record carries a one-byte payload length, and any other record a four-byte
        // big-endian length.
        val payloadLen = if (status and FLAG_SR != 0) {
            if (index + 1 >= message.size) break
            message[index++].toInt() and 0xFF
        } else {
            if (index + 4 >= message.size) break
            ((message[index++].toInt() and 0xFF) shl 24) or
                    ((message[index++].toInt() and 0xFF) shl 16) or
                    ((message[index++].toInt() and 0xFF) shl 8) or
                    (message[index++].toInt() and 0xFF)
        }
        val idLen = if (status and FLAG_IL != 0) {
            if (index >= message.size) break
            message[index++].toInt() and 0xFF
        } else 0
        // Any length that would run past the array stops the walk, and the flags of the remaining
        // records stay as they were.
        if (payloadLen < 0 || payloadLen > message.size) break
        val nextIndex = index + typeLen + idLen + payloadLen
        if (nextIndex > message.size) break

        var flags = status
        // Worked: two records of 20 bytes where the first ends at byte 10. The first gets MB set
        // and ME cleared, and the second gets MB cleared and ME set because its end equals the
        // array size.
        if (statusByteIndex == 0) flags = flags or FLAG_MB else flags = flags and FLAG_MB.inv()
        if (nextIndex == message.size) flags = flags or FLAG_ME else flags = flags and FLAG_ME.inv()
        message[statusByteIndex] = flags.toByte()
        index = nextIndex
    }
}
