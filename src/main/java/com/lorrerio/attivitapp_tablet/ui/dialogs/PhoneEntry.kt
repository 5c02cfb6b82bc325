/*
 * Holds the state of a phone-number entry as Compose snapshot state, so UI that reads region,
 * text, feedback or prefix recomposes when they change. Every edit, whether a digit, a delete or a
 * country change, goes through enter. enter caps the input, grades it into a PhoneFeedback and
 * reformats it with libphonenumber's as-you-type formatter for the current region. phoneNumber
 * turns the displayed text into an international string, and save validates that string into a
 * NumberSaveResult. All setters are private, so state changes only through these methods.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lorrerio.attivitapp_tablet.R

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

internal class PhoneEntry(
    private val phoneUtil: PhoneNumberUtil,
    region: String,
) {
    var region by mutableStateOf(region)
        private set

    var text by mutableStateOf("")
        private set

    var feedback by mutableStateOf(PhoneFeedback.INITIAL)
        private set

    /**
     * Shown prefix comes from the first supportedCountries entry whose region matches, falling
     * back to the first entry.
     */
    var prefix by mutableStateOf(
        "+" + (supportedCountries.firstOrNull { it.region == region } ?: supportedCountries[0]).dialCode,
    )
        private set

    /**
     * Checks the displayed text, spaces included, against the current region.
     */
    val saveVisible: Boolean get() = isValid(text)

    val phoneNumber: String
        get() {
            // Numbers typed with a leading plus keep their own country code. Otherwise the
            // region's prefix is prepended, and any region not listed in dialPrefix gets +39. For
            // example, region "DE" and text "151 2345678" give "+491512345678".
            val value = text.trim().replace(" ", "")
            if (value.startsWith("+")) return value
            return "${dialPrefix(region)}$value"
        }

    fun enter(raw: String) {
        // The 13-character cap applies after spaces are stripped, so spacing added by formatting
        // never costs digits.
        val trimmed = raw.replace(" ", "").take(13)
        val compact = trimmed.replace(" ", "")
        // Grading uses the raw compact input, not the formatted text. "33312" is NEUTRAL because
        // it is invalid and shorter than 10; an invalid input of 10 or more characters is INVALID.
        feedback = when {
            isValid(compact) -> PhoneFeedback.VALID
            compact.length < 10 -> PhoneFeedback.NEUTRAL
            else -> PhoneFeedback.INVALID
        }
        text = trimmed
        // Empty input skips formatting, which leaves text empty and feedback NEUTRAL.
        if (compact.isEmpty()) return
        // "ZZ" makes the formatter read the country code from the leading plus; otherwise digits
        // are formatted as national numbers of region.
        val formatter = phoneUtil.getAsYouTypeFormatter(if (compact.startsWith("+")) "ZZ" else region)
        var formatted = ""
        // A fresh formatter is fed the whole number each time, so earlier spacing never carries
        // over; only its last output is kept.
        compact.forEach { ch -> formatted = formatter.inputDigit(ch) }
        text = formatted
    }

    /**
     * Appends to the formatted text; enter strips the spaces again before reformatting.
     */
    fun onDigit(digit: Int) = enter(text + digit.toString())

    fun onDelete() {
        if (text.isNotEmpty()) enter(text.dropLast(1))
    }

    fun selectCountry(country: CountryCode) {
        prefix = "+${country.dialCode}"
        // Clears the typed number before region changes, so no digits are kept across countries.
        enter("")
        region = country.region
    }

    fun isValid(number: String): Boolean {
        if (number.isEmpty()) return false
        return try {
            // Parse failures count as invalid rather than propagating.
            val parsed = phoneUtil.parse(number, if (number.startsWith("+")) "ZZ" else region)
            phoneUtil.isValidNumber(parsed)
        } catch (_: NumberParseException) {
            false
        }
    }

    fun save(): NumberSaveResult {
        // Validates the full international form, so it is parsed with "ZZ" and its own country
        // code.
        val value = phoneNumber
        return if (isValid(value)) NumberSaveResult.Saved(value)
        else NumberSaveResult.Failed(listOf(R.string.phone_not_valid, R.string.error_generic))
    }

    private fun dialPrefix(region: String): String = when (region) {
        "DE" -> "+49"
        "CH" -> "+41"
        "AT" -> "+43"
        "GB" -> "+44"
        "FR" -> "+33"
        "ES" -> "+34"
        "SI" -> "+386"
        else -> "+39"
    }
}
