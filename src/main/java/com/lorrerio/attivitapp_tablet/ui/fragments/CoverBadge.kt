package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.ui.graphics.Color

/** Decorative badge drawn on the cover page. */
data class CoverBadge(
    val tint: Color,
    val text: String,
    val textColor: Color,
    /** optional icon resource */
    val iconRes: Int?,
)
