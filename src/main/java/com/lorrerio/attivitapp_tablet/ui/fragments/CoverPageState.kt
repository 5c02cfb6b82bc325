package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Everything the cover page needs to draw a shop.
 */
data class CoverPageState(
    val title: String,
    val shopName: String,
    val badge: CoverBadge? = null,
    /** optional language label */
    val languageLabel: String? = null,
    val coin: ImageBitmap? = null,
    val background: ImageBitmap? = null,
    val button: CoverButtonColors = CoverButtonColors(),
)
