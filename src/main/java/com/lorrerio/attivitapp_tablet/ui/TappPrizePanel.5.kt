/*
 * Draws the face of a prize or promo card as a single row: a round image, a text column and, for
 * prizes only, a coin count with its icon. The card kind decides which branches are drawn and how
 * the row's width is split by weights. The style flags choose white or gray text and whether the
 * image is grayscale, and z picks the larger title size. When the prize image or the coin icon is
 * null, a spacer of the same size takes its place, so the layout does not shift.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Used for text and coins when the matching style flag is off.
 */
private val TextGray     = Color(0xFF626262)

// Immagine premio + dati della carta (titolo, sottotitolo e numero monete).
// z = formato grande: usato per la dimensione del titolo e passato a PromoTags.
@Composable
private fun PrizeFace(
    ui: PrizeCardUi,
    state: TappPrizePanelState,
    style: PrizeCardStyle,
    images: PrizeImages,
    z: Boolean,
) {
    // Every kind other than PRIZE takes the promo branches below.
    val isPrize = ui.kind == PrizeKind.PRIZE
    val textColor = if (style.colored) Color.White else TextGray
    val coinsColor = if (style.coinsWhite) Color.White else TextGray
    val prizeImg = rememberPicture(ui.imageUrl, images)

    // The minimum height of 96dp keeps all cards the same height even when the title and subtitle
    // are short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(14.dp))

        // Immagine premio
        Box(Modifier.weight(0.35f), contentAlignment = Alignment.Center) {
            if (prizeImg != null) {
                Image(
                    bitmap = prizeImg,
                    contentDescription = null,
                    modifier = Modifier
                        .size(55.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                    // Card non colorate: l'immagine diventa in bianco e nero.
                    colorFilter = if (style.colored) null else GrayscaleFilter
                )
            } else {
                // Keeps the empty 55dp slot, so the text starts at the same x position whether or
                // not the image is there.
                Spacer(Modifier.size(55.dp))
            }
        }

        Spacer(Modifier.width(14.dp))

        // Colonna testo
        Column(
            modifier = Modifier
                .weight(if (isPrize) 2f else 2.6f)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tag data (solo promozioni)
            if (!isPrize) {
                PromoTags(ui.expiry, z)
            }
            BasicText(
                text = ui.title,
                style = TextStyle(
                    color = if (isPrize) textColor else Color.White,
                    fontSize = (if (z) 28f else 23f).sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = nunito,
                    // lineHeight leggermente < fontSize
                    lineHeight = ((if (z) 28f else 23f) * 0.9945f).sp
                )
            )

            val subtitle = ui.subtitle
            // Reading the subtitle into a local val lets the null check smart-cast it to a
            // non-null value. Both a null and an empty subtitle draw nothing.
            if (!subtitle.isNullOrEmpty()) {
                BasicText(
                    text = subtitle,
                    style = TextStyle(
                        color = if (isPrize) textColor else Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = nunito
                    )
                )
            }
        }

        // Monete + icona (solo premi)
        if (isPrize) {
            // fillMaxHeight makes the box as tall as the row, so CenterEnd puts the coins at the
            // right edge and centres them vertically.
            Box(Modifier.weight(0.65f).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                // With weight(1f, fill = false), the number takes no more than the width the icon
                // leaves free. Auto-size then picks the largest 2sp step between 13 and 34sp that
                // fits on one line.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Il numero si restringe per stare nello spazio disponibile.
                    BasicText(
                        text = "${ui.coins}",
                        style = TextStyle(
                            color = coinsColor,
                            fontWeight = FontWeight.Normal,
                            fontFamily = nunito,
                            textAlign = TextAlign.End
                        ),
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 34.sp, stepSize = 2.sp),
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    Spacer(Modifier.width(2.dp))
                    // A missing coin image becomes a 26dp spacer, so the number keeps its
                    // position.
                    state.coinImage?.let { img ->
                        Image(
                            bitmap = img,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp)
                        )
                    } ?: Spacer(Modifier.size(26.dp))
                }
            }
            // Only prizes end with a fixed 14dp margin. Promos use the 0.05 weight spacer instead.
            Spacer(Modifier.width(14.dp))
        } else {
            Spacer(Modifier.weight(0.05f))
        }
    }
}
