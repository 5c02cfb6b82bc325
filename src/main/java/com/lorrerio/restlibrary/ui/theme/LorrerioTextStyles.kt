/*
 * Shared Compose text styles for the library UI: all five are white and use the nunito font
 * family, differing only in size and weight, from Title at 33 sp ExtraBold down to Caption at 13
 * sp Normal.
 */
package com.lorrerio.restlibrary.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object LorrerioTextStyles {
    val Title = TextStyle(
        color = Color.White,
        fontSize = 33.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunito
    )
    val Description = TextStyle(
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = nunito
    )
    /**
     * Button keeps Title's ExtraBold weight but at 24 sp, sitting between Title and Description in
     * size.
     */
    val Button = TextStyle(
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = nunito
    )
    val Body = TextStyle(
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = nunito
    )
    val Caption = TextStyle(
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = nunito
    )
}
