/*
 * The nunito font family from res/font: regular, semi-bold and bold faces, the bold face also
 * serving the ExtraBold and Black weights the pages ask for. Nunito is the same family under the
 * name some pages import.
 */
package com.lorrerio.restlibrary.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.lorrerio.restlibrary.R

val nunito = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_semibold, FontWeight.Medium),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_bold, FontWeight.ExtraBold),
    Font(R.font.nunito_bold, FontWeight.Black),
)

// Its own JVM name, as getNunito() is nunito's.
@get:JvmName("getNunitoFamily")
val Nunito = nunito
