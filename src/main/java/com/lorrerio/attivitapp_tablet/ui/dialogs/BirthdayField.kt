/*
 * Lists the three editable parts of a birthday date.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class BirthdayField { DAY, MONTH, YEAR }
