/*
 * The colours of the wallet amount tiles: paper tones of the tile's gradient, ink for the
 * figure (muted when over the cap), indigo for subtitles and the pressed border, a red for the
 * suggested ribbon and the cap stripe, and the dark veil over a locked tile.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.ui.graphics.Color

data class WalletStyle(
    val paper: Color = Color(0xFFFFFFFF),
    val paper2: Color = Color(0xFFF6EFE4),
    val paper3: Color = Color(0xFFEFE6D6),
    val ink: Color = Color(0xFF002B4C),
    val inkMuted: Color = Color(0xFF8A97A3),
    val indigo: Color = Color(0xFF014F72),
    val indigoWash: Color = Color(0x1A014F72),
    val accent: Color = Color(0x14F58220),
    val line: Color = Color(0xFFCCCCCC),
    val danger: Color = Color(0xFFCB2A1A),
    val overlay: Color = Color(0xB3002B4C),
)
