/*
 * Chooses and draws the full-screen cover shown when the tablet is not linked.
 * resolveNotLinkedMode turns two booleans into one of three NotLinkedMode values, and the caller
 * passes that value to NotLinkedPage. The page derives its strings, its sizes and whether to show
 * a button from that mode and from one screen-density flag, so it keeps no state of its own. The
 * onChooseWifi callback can fire only in NO_WIFI_FIRST_TIME, because that is the only mode that
 * draws the button.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Colori della pagina di copertura del tablet.
 */
private val OrangeBackground = Color(0xFFF58220)
/**
 * The alpha byte 0x80 (128 of 255) makes this roughly half-transparent black, so whatever is
 * underneath stays visible but darker.
 */
private val Scrim = Color(0x80000000)
private val StatusBlue = Color(0xFF167AC9)
private val ButtonGreen = Color(0xFF198038)

/**
 * Sceglie quale caso di copertura mostrare.
 *
 * Se internet c'è, il problema è il device non collegato ([NotLinkedMode.NO_DEVICE]);
 * altrimenti si distingue tra primo avvio e rete persa.
 */
fun resolveNotLinkedMode(internetAvailable: Boolean, firstTimeApp: Boolean): NotLinkedMode = when {
    // Internet disponibile: ha la precedenza su tutto il resto.
    internetAvailable -> NotLinkedMode.NO_DEVICE

    // Nessuna rete al primo avvio dell'app.
    firstTimeApp -> NotLinkedMode.NO_WIFI_FIRST_TIME

    // Nessuna rete.
    else -> NotLinkedMode.NO_WIFI
}

/**
 * Pagina di copertura a tutto schermo: un'etichetta di stato in alto, titolo e testo al
 * centro e, al primo avvio senza rete, un pulsante per scegliere il wifi.
 */
@Composable
fun NotLinkedPage(
    mode: NotLinkedMode,
    onChooseWifi: () -> Unit,
    modifier: Modifier = Modifier,
    // Immagine di sfondo a tutta pagina, opzionale.
    cover: ImageBitmap? = null
) {
    // This one flag sets every size choice below: when it is true, the heading is 80sp instead of
    // 60sp and the body is 40sp instead of 30sp.
    val tvdpi = isTvdpiOrLower()
    val firstTimeWifi = mode == NotLinkedMode.NO_WIFI_FIRST_TIME
    // Only NO_DEVICE gets the device error label; NO_WIFI and NO_WIFI_FIRST_TIME share the
    // no-internet label.
    val title = if (mode == NotLinkedMode.NO_DEVICE) R.string.settings_error_no_device else R.string.no_internet_cover
    // The heading and body change only for the first-time case. NO_DEVICE and NO_WIFI therefore
    // show the same centre text and differ only in the status label.
    val heading = when {
        firstTimeWifi -> R.string.notlinked_wifi_first_time
        else -> R.string.main_error_already_here
    }
    val body = when {
        firstTimeWifi -> R.string.notlinked_wifi_first_time_body
        else -> R.string.main_error_datas
    }
    val headingSize = if (tvdpi) 80.sp else 60.sp
    val bodySize = if (tvdpi) 40.sp else 30.sp

    // Box children are drawn in order: the orange fill, then the optional cover, then the scrim,
    // then the texts on top. When cover is null, the scrim darkens the orange directly.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(OrangeBackground)
    ) {
        cover?.let {
            // FillBounds stretches the bitmap to the exact page size and ignores its aspect ratio,
            // so an image with different proportions will look distorted.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        // Velo scuro sopra lo sfondo, perché la scritta bianca resti leggibile.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Scrim)
        ) {
            // Etichetta di stato in alto al centro.
            BasicText(
                text = stringResource(title),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(42.dp))
                    .background(StatusBlue)
                    .padding(24.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = if (tvdpi) 28.sp else 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = nunito
                )
            )
            // The column sits in the middle of the full-size scrim box. fillMaxWidth gives the
            // centred text the whole width to wrap in.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The line height is 1.16 times the font size: 80sp gives 92.8sp and 60sp gives
                // 69.6sp. This keeps wrapped headings evenly spaced at both sizes.
                BasicText(
                    text = stringResource(heading),
                    modifier = Modifier.padding(top = if (tvdpi) 20.dp else 38.dp),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = headingSize,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = nunito,
                        textAlign = TextAlign.Center,
                        lineHeight = headingSize * 1.16f
                    )
                )
                // On tvdpi screens the body sits directly under the heading with no top gap;
                // elsewhere it gets 12dp.
                BasicText(
                    text = stringResource(body),
                    modifier = Modifier.padding(top = if (tvdpi) 0.dp else 12.dp),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = bodySize,
                        fontWeight = FontWeight.Normal,
                        fontFamily = nunito,
                        textAlign = TextAlign.Center
                    )
                )
                if (firstTimeWifi) {
                    // Modifier order shapes the button. The outer 32dp padding is applied before
                    // clip and background, so that margin stays transparent. clickable comes after
                    // the clip, so the touch area and its ripple are limited to the rounded green
                    // pill. The inner 64dp by 16dp padding is still part of that clickable pill.
                    BasicText(
                        text = stringResource(R.string.onboarding_not_connected_button),
                        modifier = Modifier
                            .padding(top = 32.dp)
                            .clip(RoundedCornerShape(32.dp))
                            .background(ButtonGreen)
                            .clickable(onClick = onChooseWifi)
                            .padding(horizontal = 64.dp, vertical = 16.dp),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = nunito
                        )
                    )
                }
            }
        }
    }
}
