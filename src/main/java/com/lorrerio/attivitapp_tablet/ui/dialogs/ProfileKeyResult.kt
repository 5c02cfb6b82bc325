/*
 * Text, cursor and key set to apply after one key press, plus an optional follow-up action.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

internal data class ProfileKeyResult(
    val text: String,
    val cursor: Int,
    val keys: ProfileKeys,
    val action: ProfileKeyAction = ProfileKeyAction.NONE,
)
