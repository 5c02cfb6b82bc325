/*
 * Draws a full-width strip showing a coin icon and the pluralised count of waiting coins, and
 * defines the colours shared by the pay-first screens. It also provides helpers that scale design
 * measurements from a layout 1280 frames wide to the real screen width. payFirstFrameUnit divides
 * screenWidthDp by 1280, so an 800dp-wide screen gives 0.625dp per frame. payFirstFrameSp
 * multiplies that unit by a frame count and converts the result to sp with the current density.
 * The strip switches its sizes on the result of isTvdpiOrLower.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/** Giallo delle monete. */
internal val PayFirstYellow = Color(0xFFFFD21E)

/** Giallo un po' più scuro per il bordo delle monete. */
internal val PayFirstYellowEdge = Color(0xFFD99400)

/** Arancione della testata monete. */
internal val PayFirstOrange = Color(0xFFFF8A3D)

/** Testo scuro della testata monete. */
internal val PayFirstNavyText = Color(0xFF0B1F3A)

/**
 * Unlike the internal colours above, this background is visible only in this file.
 */
private val StripBackground = Color(0xFFFFF1B8)

/**
 * Larghezza di un "frame" di progetto, riscalata alla larghezza reale dello
 * schermo: il design è largo 1280 frame.
 */
@Composable
internal fun payFirstFrameUnit(): Dp = (LocalConfiguration.current.screenWidthDp / 1280f).dp

/** Converte una misura in frame in unità sp. */
@Composable
internal fun payFirstFrameSp(unit: Dp, framePx: Float): TextUnit =
    with(LocalDensity.current) { (unit * framePx).toSp() }

/**
 * Striscia "X monete in attesa".
 */
@Composable
fun PayFirstCoinsStrip(coins: Int, modifier: Modifier = Modifier) {
    // Read once so that height, icon size and font size switch together: when true the strip uses
    // 44dp height, a 28dp icon and 19sp text, otherwise 40dp, 26dp and 17sp.
    val isTvDpi = isTvdpiOrLower()
    // The caller's modifier is applied first, and the full width, fixed height and background are
    // chained after it; content is centred on both axes.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (isTvDpi) 44.dp else 40.dp)
            .background(StripBackground),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null contentDescription makes accessibility services skip the icon, leaving the text
        // to carry the meaning.
        Image(
            painter = painterResource(R.drawable.coin),
            contentDescription = null,
            modifier = Modifier.size(if (isTvDpi) 28.dp else 26.dp),
        )
        // The gap stays 10dp in both density branches.
        Spacer(Modifier.width(10.dp))
        // coins is passed twice, once as the quantity that selects the plural form and once as the
        // format argument. Disabling font padding keeps the text vertically centred in the thin
        // strip.
        Text(
            text = pluralStringResource(R.plurals.payfirst_coins_waiting, coins, coins),
            style = TextStyle(
                color = PayFirstNavyText,
                fontSize = if (isTvDpi) 19.sp else 17.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = nunito,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
