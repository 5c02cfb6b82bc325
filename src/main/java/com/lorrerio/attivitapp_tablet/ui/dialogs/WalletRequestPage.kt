/*
 * Draws one amount tile for the wallet request page, as an extension on WalletRequestPage so it
 * can read the page's maxBalance. A WalletTile decides the content: the custom key shows a
 * tap-hand image, and the subtitle, suggested and capped flags add a bonus line, a ribbon and a
 * cap stripe. A local pressed flag drives the highlight, and short taps go to onTile; a locked
 * tile has no handler and is dimmed.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

@Composable
private fun WalletRequestPage.AmountTile(
    tile: WalletTile,
    locked: Boolean,
    style: WalletStyle,
    onTile: (WalletTile) -> Unit,
    modifier: Modifier = Modifier
) {
    // Held per tile and never reported outside; it only switches the border and highlight while a
    // finger is down.
    val pressed = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Clip and gradient come first so the border and pressed fills follow the rounded shape;
    // padding comes last so it insets only the content.
    Box(
        modifier = modifier
            .semantics { role = Role.Button }
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(style.paper, style.paper2, style.paper, style.paper3)))
            .border(if (pressed.value) 2.dp else 1.dp, if (pressed.value) style.indigo else style.line, shape)
            // pressed highlight
            .then(if (pressed.value) Modifier.background(style.accent, shape).background(style.indigoWash, shape) else Modifier)
            .pointerInput(tile.index, locked) {
                // Keyed on tile.index and locked, so the loop restarts when either changes; while
                // locked no loop runs, so taps reach no callback.
                if (!locked) awaitEachGesture {
                    // requireUnconsumed = false still starts a press if an inner element already
                    // consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    pressed.value = true
                    // Returns null when the gesture is cancelled, such as the pointer leaving the
                    // tile, and then no tap fires. A down at 1000 ms and an up at 1500 ms is a
                    // tap; an up at 2000 ms is not.
                    val up = waitForUpOrCancellation()
                    pressed.value = false
                    // only a release within 800 ms counts as a tap on the tile
                    if (up != null && up.uptimeMillis - down.uptimeMillis < 800L) {
                        // Consumed so that parents do not also react to this release.
                        up.consume()
                        onTile(tile)
                    }
                }
            }
            .padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // -1 is the custom-amount key that buildWalletTiles appends; that tile has no figure
            // to print.
            if (tile.index == -1)
                Image(
                    painter = painterResource(R.drawable.img_icon_gesture_tap_hand),
                    contentDescription = null,
                    modifier = Modifier.size(width = 78.dp, height = 60.dp)
                )
            else
                Text(
                    stringResource(R.string.amount_format, tile.index),
                    color = if (tile.capped) style.inkMuted else style.ink,
                    style = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Black)
                )
            // The subtitle is null for the custom tile, for gift cards, and when no free
            // percentage is set.
            if (tile.subtitle != null)
                Text(
                    tile.subtitle,
                    color = style.indigo,
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Black),
                    modifier = Modifier.padding(top = 5.dp)
                )
        }

        // suggested ribbon
        if (tile.suggested)
            // The 96 dp band is wider than its 72 dp corner box and is offset, and its label is
            // tilted by -30 degrees.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(72.dp)
                    .rotate(0f)
            ) {
                Box(
                    Modifier
                        .padding(top = 13.dp, start = 6.dp)
                        .width(96.dp)
                        .align(Alignment.TopCenter)
                        .background(style.danger)
                        .padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(R.string.wallet_suggested),
                        color = Color.White,
                        style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Black),
                        modifier = Modifier.rotate(-30f)
                    )
                }
            }

        // over-the-cap stripe
        if (tile.capped)
            // Reads maxBalance from the WalletRequestPage receiver; a capped tile still takes taps
            // and shows its figure in muted ink.
            Text(
                stringResource(R.string.wallet_max_allowed, maxBalance),
                color = Color.White,
                style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(style.danger)
                    .padding(vertical = 2.dp),
                textAlign = TextAlign.Center
            )

        // locked overlay
        if (locked)
            // Drawn last so it covers the figure, ribbon and stripe; matchParentSize fits it to
            // the tile without changing the tile's size.
            Box(Modifier.matchParentSize().background(style.overlay), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.wallet_unavailable),
                    color = style.paper,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Black),
                    textAlign = TextAlign.Center
                )
            }
    }
}
