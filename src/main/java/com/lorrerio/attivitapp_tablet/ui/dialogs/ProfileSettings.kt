/*
 * Declares a private snackbar duration of 10_000, visible only within this file.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

private const val SNACKBAR_DURATION = 10_000
