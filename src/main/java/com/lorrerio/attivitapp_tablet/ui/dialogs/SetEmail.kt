/*
 * Declares key codes and a snackbar duration that are private to this file.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

private const val KEY_LETTERS = -10
private const val KEY_AT = 64
private const val SNACKBAR_DURATION = 10_000
