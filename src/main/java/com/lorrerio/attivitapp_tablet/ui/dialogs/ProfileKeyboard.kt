/*
 * Turns key codes from the profile dialog's on-screen keyboard into edits of one field's text and
 * cursor. onProfileKey takes the current text, cursor and key set and returns a ProfileKeyResult
 * for the caller to store and pass back on the next press. initialKeys chooses the starting key
 * set for a field, and next gives the field that follows when the done key asks for NEXT_FIELD.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import java.util.Locale

/**
 * Negative like the other control codes, and handled before the negative-code guard, so it is
 * never inserted as a character.
 */
private const val KEY_LETTERS = -10
private const val KEY_AT = '@'.code

/**
 * These codes insert a domain only while DOMAINS keys are shown; on other key sets, 504 and 505
 * are handled separately below.
 */
private val Domains = mapOf(
    501 to "gmail.com",
    502 to "hotmail.it",
    503 to "libero.it",
    504 to "yahoo.it",
    505 to "hotmail.com",
    506 to "alice.it",
)

internal fun ProfileField.initialKeys(): ProfileKeys =
    when (this) {
        ProfileField.NAME -> ProfileKeys.LETTERS
        ProfileField.LAST_NAME -> ProfileKeys.LETTERS
        ProfileField.EMAIL -> ProfileKeys.EMAIL
    }

internal fun onProfileKey(
    code: Int,
    field: ProfileField,
    text: String,
    cursor: Int,
    keys: ProfileKeys,
): ProfileKeyResult {
    // Clamping keeps the substring calls in range; for example, cursor 9 on "Anna" becomes 4.
    val safeCursor = cursor.coerceIn(0, text.length)
    // -5: delete key
    if (code == -5) {
        if (safeCursor <= 0) return ProfileKeyResult(text, safeCursor, keys)
        // Removes the character before the cursor: "Anna" with cursor 4 becomes "Ann" with cursor
        // 3.
        return ProfileKeyResult(text.removeRange(safeCursor - 1, safeCursor), safeCursor - 1, keys)
    }
    // -4: done key, moves to the next field
    if (code == -4) return ProfileKeyResult(text, safeCursor, keys, ProfileKeyAction.NEXT_FIELD)
    if (keys == ProfileKeys.DOMAINS && Domains.containsKey(code)) {
        val domain = Domains.getValue(code)
        return text.insert(safeCursor, if (!text.endsWith("@")) "@$domain" else domain, keys,
            nextKeys = ProfileKeys.EMAIL)
    }
    when (code) {
        // Switches the key set to EMAIL without touching the text.
        KEY_LETTERS -> return ProfileKeyResult(text, safeCursor, ProfileKeys.EMAIL)
        // Outside the DOMAINS keys, these codes insert a top-level domain at the cursor.
        504 -> return text.insert(safeCursor, ".it", keys)
        505 -> return text.insert(safeCursor, ".com", keys)
        KEY_AT -> {
            val atIndex = text.lastIndexOf('@')
            val (base, start) = if (atIndex in 0..safeCursor) {
                text.removeRange(atIndex, safeCursor) to atIndex
            } else text to safeCursor
            return text.insert(safeCursor, "@", keys, base = base, at = start,
                nextKeys = ProfileKeys.DOMAINS)
        }
    }
    // Any other negative code is ignored.
    if (code < 0) return ProfileKeyResult(text, safeCursor, keys)
    val inserted = code.toChar().toString().let { value ->
        val startWord = safeCursor == 0 || text[safeCursor - 1] == ' '
        // Name fields capitalise at the start of the text or after a space, so "anna " plus 'm'
        // gives "anna M"; the email field stays as typed.
        if (field != ProfileField.EMAIL && startWord) value.uppercase(Locale.getDefault()) else value
    }
    return text.insert(safeCursor, inserted, keys)
}

// Inserts into base at the given index and places the cursor right after the inserted text.
private fun String.insert(
    cursor: Int,
    inserted: String,
    keys: ProfileKeys,
    at: Int = cursor,
    base: String = this,
    nextKeys: ProfileKeys = keys,
): ProfileKeyResult {
    // The receiver is only the default base, and at must lie within 0..base.length.
    val value = buildString {
        append(base, 0, at)
        append(inserted)
        append(base, at, base.length)
    }
    // The cursor lands after the insertion: inserting ".it" at 5 gives cursor 8.
    return ProfileKeyResult(value, at + inserted.length, nextKeys)
}

internal fun ProfileField.next(emailEditable: Boolean): ProfileField? =
    when (this) {
        ProfileField.NAME -> ProfileField.LAST_NAME
        // A null result means no field follows, and EMAIL is reached only when it is editable.
        ProfileField.LAST_NAME -> if (emailEditable) ProfileField.EMAIL else null
        ProfileField.EMAIL -> null
    }
