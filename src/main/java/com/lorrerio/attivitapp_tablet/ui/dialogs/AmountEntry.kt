/*
 * Holds an amount typed on a keypad as Compose state and checks it against a cap of 250 when
 * saved. onDigit and onDelete grow and shrink the digit string, text adds the euro sign for
 * display, and save turns the string into a NumberSaveResult: Ignored when empty, Failed with a
 * message resource when over the cap, otherwise Saved.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lorrerio.attivitapp_tablet.R

internal class AmountEntry(
    private val type: NumberEntryType,
    private val balance: Double = 0.0
) {
    // digits entered by the user (Compose state via `by mutableStateOf` delegation).
    var digits by mutableStateOf("")
        private set

    // text to display
    val text: String get() = "${digits}€"

    fun onDigit(digit: Int) {
        digits += digit
    }

    fun onDelete() {
        digits = digits.dropLast(1)
    }

    fun save(): NumberSaveResult {
        if (digits.isEmpty()) return NumberSaveResult.Ignored
        val value = digits.toIntOrNull()
        if (value == null) return NumberSaveResult.Failed(
            listOf(if (type == NumberEntryType.GIFTCARD) R.string.giftcard_max_charge else R.string.wallet_max_charge)
        )

        return when {
            type == NumberEntryType.GIFTCARD && value > 250 ->
                NumberSaveResult.Failed(listOf(R.string.giftcard_max_charge))

            // The wallet cap counts the existing balance, and the sum is truncated to Int before
            // the check; with balance 50.9, entering 200 gives 250 and passes, while 201 gives 251
            // and fails.
            type == NumberEntryType.WALLET && (value + balance).toInt() > 250 ->
                NumberSaveResult.Failed(listOf(R.string.wallet_max_charge))

            else -> NumberSaveResult.Saved(digits.trim())
        }
    }
}
