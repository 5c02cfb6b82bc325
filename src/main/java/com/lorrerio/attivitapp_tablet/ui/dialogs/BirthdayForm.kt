/*
 * Holds the Compose state for a day, month and year birthday entry typed on an on-screen numeric
 * keypad. Touching a cell calls onFieldTouched, which moves the focus and picks the matching
 * panel. Each key then goes to onKey, which clears the focused field, writes the value and moves
 * the focus on: DAY to MONTH, MONTH to YEAR, and YEAR back to MONTH. When a year completes a valid date
 * whose day and month are set, onKey returns it as dd-MM-yyyy. The fromProfile flag decides the
 * starting focus and whether panel changes hide the subtitle.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Tasto senza effetto sul campo (che resta comunque cancellato). */
private const val KEY_NONE = -24

// Tasti della sotto-tastiera degli anni: -1 apre la seconda pagina, -2 torna alla prima.
private const val KEY_YEAR_NEXT = -1
private const val KEY_YEAR_PREVIOUS = -2

/**
 * Stato della data di nascita: i tre campi, quale ha il focus, quale pannello
 * numerico della tastiera mostrare.
 */
class BirthdayForm(
	private val months: List<String>, // nomi dei mesi
	private val fromProfile: Boolean, // ingresso da Profilo: campo DAY attivo da subito
	day: String = "",
	month: String = "",
	year: String = ""
) {
	/**
	 * The setters are private, so the fields change only through onKey and onFieldTouched.
	 */
	var day by mutableStateOf(day)
		private set
	var month by mutableStateOf(month)
		private set
	var year by mutableStateOf(year)
		private set

	/** Campo con il focus; null se nessun campo è ancora attivo. */
	var focused by mutableStateOf<BirthdayField?>(if (fromProfile) BirthdayField.DAY else null)
		private set

	/** Pannello numerico attivo nel keypad. */
	var keyboard by mutableStateOf<BirthdayKeyboard?>(if (fromProfile) BirthdayKeyboard.DAY else null)
		private set

	/** Diventa false alla prima interazione, se non si arriva dal profilo. */
	var subtitleVisible by mutableStateOf(true)
		private set

	/** Tocca una cella: sposta il focus (e il pannello) su quel campo. */
	fun onFieldTouched(field: BirthdayField) {
		focus(field)
		// This is set directly because focus() returns early when YEAR already has focus, so
		// touching it again goes back from YEAR2 to the first year page.
		if (field == BirthdayField.YEAR) keyboard = BirthdayKeyboard.YEAR
	}

	/** Un tasto del pannello: scrive nel campo col focus e avanza. Restituisce la data quando l'anno la completa. */
	fun onKey(code: Int): String? {
		// Keys are ignored until a field has focus, so outside the profile the user must touch a
		// cell first.
		val target = focused ?: return null
		// The field is cleared before the key is read, so even the page keys and KEY_NONE wipe it.
		clear(target)
		when (target) {
			// mese: un numero da 1 a 12 sceglie il mese, ogni altro tasto lascia il campo vuoto
			BirthdayField.MONTH -> {
				// This stores the month name, not its number; months needs at least twelve
				// entries.
				if (code in 1..12) month = months[code - 1]
				focus(BirthdayField.YEAR)
			}

			// anno/giorno: i tasti -2/-1 cambiano pagina degli anni; i numeri scrivono
			else -> when (code) {
				KEY_YEAR_PREVIOUS -> show(BirthdayKeyboard.YEAR)
				KEY_YEAR_NEXT -> show(BirthdayKeyboard.YEAR2)
				KEY_NONE -> {}

				else -> {
					// For example, 7 becomes "07", while 1985 stays "1985".
					val v = code.toString().padStart(2, '0') // almeno due cifre
					if (target == BirthdayField.DAY) day = v else year = v
					focus(BirthdayField.MONTH)
					// anno scritto con giorno e mese già presenti: la data è completa
					if (target == BirthdayField.YEAR && day.isNotEmpty() && month.isNotEmpty()) {
						return try { formattedDate() } catch (e: IllegalArgumentException) { null }
					}
				}
			}
		}
		return null
	}

	private fun clear(field: BirthdayField) {
		when (field) {
			BirthdayField.DAY -> day = ""
			BirthdayField.MONTH -> month = ""
			BirthdayField.YEAR -> year = ""
		}
	}

	private fun focus(field: BirthdayField) {
		// Refocusing the same field keeps the current panel, so YEAR2 is not reset.
		if (focused == field) return
		focused = field
		show(
			when (field) {
				BirthdayField.DAY -> BirthdayKeyboard.DAY
				BirthdayField.MONTH -> BirthdayKeyboard.MONTH
				BirthdayField.YEAR -> BirthdayKeyboard.YEAR
			}
		)
	}

	/** Mostra il pannello scelto; fuori dal profilo nasconde il testo introduttivo. */
	private fun show(page: BirthdayKeyboard) {
		if (!fromProfile) subtitleVisible = false
		keyboard = page
	}

	/** Indice 0-based del mese corrente, da nome o da numero scritto a mano. */
	private fun monthIndex(): Int = months.indexOf(month).takeIf { it >= 0 }
		?: ((month.toIntOrNull()?.takeIf { it in 1..12 }?.minus(1)) ?: 0)

	/**
	 * Builds a Calendar, where monthIndex falls back to January for an unknown month, and formats
	 * it. For example, day "07", a month name at index 2 and year "1985" give 07-03-1985.
	 */
	private fun formattedDate(): String {
		val cal = Calendar.getInstance().apply { isLenient = false; set(year.toInt(), monthIndex(), day.toInt()) }
		val fmt = SimpleDateFormat("dd-MM-yyyy", Locale.ITALIAN)
		fmt.calendar = cal
		return fmt.format(cal.time)
	}
}
