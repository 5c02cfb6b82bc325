package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.ui.graphics.Color

/** Fill, shadow and text colors of the cover page buttons. */
data class CoverButtonColors(
    val fill: Color = ButtonOrange,
    val shadow: Color = ButtonShadowOrange,
    val text: Color = Color.White,
)
