/*
 * Central palette of named Compose colours for the library UI, each written as a 0xAARRGGBB
 * literal; CompletionOverlay and ExitButton carry an alpha below 0xFF, so they are partly
 * transparent over what lies beneath.
 */
package com.lorrerio.restlibrary.ui.theme

import androidx.compose.ui.graphics.Color

object LorrerioColors {
    val BluDark = Color(0xFF01579B)
    val BluDark2 = Color(0xFF00467C)
    val BluDark3 = Color(0xFF002B4C)
    val Blu = Color(0xFF167AC9)
    val ButtonFill = Color(0xFF0E4672)
    val ButtonStroke = Color(0xFFF6EFE4)
    val ButtonRipple = Color(0xFF004471)
    val OrangeError = Color(0xFFE84E1B)
    val OrangeBanner = Color(0xFFCF6E1B)
    val Red = Color(0xFFFF0000)
    val FieldStroke = Color(0xFFCCCCCC)
    val FieldDisabled = Color(0xFFC5C5C5)
    val CompletionOverlay = Color(0xD906518C)
    val ExitButton = Color(0x58000000)
}
