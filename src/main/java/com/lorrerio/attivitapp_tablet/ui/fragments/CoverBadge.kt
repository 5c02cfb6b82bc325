package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** Decorative badge drawn on the cover page. */
/**
 * Distillato grafico del badge per [CoverBadgeChip]: colore di sfondo, testo, colore del testo
 * calcolato con [CustomTheme.readableOn] (soglia 3) sul colore di sfondo, e un'icona opzionale
 * [iconRes] al posto del coin.
 */
data class CoverBadge(
    val tint: Color,
    val text: String,
    val textColor: Color,
    /** optional icon resource */
    /** Se valorizzato sostituisce il coin nel badge. */
    @DrawableRes val iconRes: Int? = null,
)
