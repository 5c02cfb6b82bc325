/*
 * Private constants for key handling, snackbar length, and idle and confirmed timeouts.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

/** UI layout / key constants */
private const val KEY_AT = 64

private const val KEY_LETTERS = -10
private const val SNACKBAR_DURATION = 10_000

/** Timers */
private const val IDLE_TIMEOUT = 30_000L

private const val CONFIRMED_TIMEOUT = 180_000L
