package com.lorrerio.attivitapp_tablet.ui.dialogs

/** Dismiss delay after a success, in ms. */
private const val SUCCESS_DISMISS_DELAY = 6_000L

/** Dismiss delay after an error, in ms. */
private const val ERROR_DISMISS_DELAY = 7_000L

/** Duration of the history error snackbar, in ms. */
private const val SNACKBAR_HISTORY_ERROR = 8_000
