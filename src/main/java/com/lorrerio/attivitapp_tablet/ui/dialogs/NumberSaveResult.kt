/*
 * Outcome of saving a number: the saved value, string-resource message ids on failure, or Ignored.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

sealed interface NumberSaveResult {
    data class Saved(val value: String) : NumberSaveResult
    data class Failed(val messages: List<Int>) : NumberSaveResult
    data object Ignored : NumberSaveResult
}
