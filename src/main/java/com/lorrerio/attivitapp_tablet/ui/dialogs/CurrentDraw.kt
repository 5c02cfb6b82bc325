package com.lorrerio.attivitapp_tablet.ui.dialogs

/**
 * A current-draw sample.
 *
 * @property milliAmps Current draw in milliamperes (mA).
 */
data class CurrentDraw(val milliAmps: Long)
