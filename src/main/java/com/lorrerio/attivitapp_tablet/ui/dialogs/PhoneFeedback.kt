/*
 * Grades of phone input: INITIAL before any entry, then NEUTRAL, INVALID or VALID.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class PhoneFeedback {
    INITIAL,
    NEUTRAL,
    INVALID,
    VALID,
}
