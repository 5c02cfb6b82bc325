/*
 * Immutable UI state for the subscription dialog: purchase flag, tick progress, maximum and
 * displayed time.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

data class SubscriptionConfirmState(
    val purchased: Boolean = false,
    val progress: Int = 0,
    val max: Int = 40,                    // default matches COUNTDOWN_SECONDS
    val timeText: String = "2:00"
)
