package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Sfondo interno di una card premio: colore e pattern opzionale.
 */
class PrizeFill(
    val color: Color,
    val pattern: ImageBitmap? = null,
)
