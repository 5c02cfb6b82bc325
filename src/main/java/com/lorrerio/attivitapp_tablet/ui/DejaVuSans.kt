/*
 * The DejaVu Sans font family from res/font (regular and bold), used by the subscription offers
 * of the prize panel.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lorrerio.attivitapp_tablet.R

val DejaVuSans = FontFamily(
    Font(R.font.dejavu_sans, FontWeight.Normal),
    Font(R.font.dejavu_sans_bold, FontWeight.Bold),
)
