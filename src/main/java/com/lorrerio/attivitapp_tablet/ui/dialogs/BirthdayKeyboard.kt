package com.lorrerio.attivitapp_tablet.ui.dialogs

/** Pannello numerico attivo nel keypad: giorni, mesi, due pagine di anni. */
enum class BirthdayKeyboard { DAY, MONTH, YEAR, YEAR2 }
