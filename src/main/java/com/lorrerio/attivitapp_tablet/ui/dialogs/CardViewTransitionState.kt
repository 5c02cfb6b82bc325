/*
 * Immutable inputs for the card transition page: three texts, an optional prize image, two bar
 * colours and a countdown that starts off.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

data class CardViewTransitionState(
    val greeting: String,
    val actionText: String,
    val title: String,
    val prizeImage: ImageBitmap? = null,
    val barColor: Color = Color(0xFFF58220),
    val barFillColor: Color = Color(0xFFCF6E1B),
    val timeoutMillis: Long = 10000L,
    val timerStarted: Boolean = false
)
