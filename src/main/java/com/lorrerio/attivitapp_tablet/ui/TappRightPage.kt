/*
 * The right column of the Tapp screen, drawn from TappRightPanelState: the profile card (avatar,
 * name, check-in and prize counters, profile completion, edit pencil with its alert dot), the
 * coins card (counter rolling to each new value, snow at Christmas), the booster and standalone
 * notes, the wallet card, the giftcard and set-email buttons, and at the bottom the exit bar whose
 * ProgressView runs the session countdown. Taps go to TappRightCallbacks; the coins card and the
 * progress view are handed to the host as Views (the card is the start of the prize transition).
 * Sizes come from RightMetrics, picked by size class.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.RollingText
import com.lorrerio.attivitapp_tablet.ui.compose.Snowfall
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito
import com.lorrerio.restlibrary.view.ProgressView

/**
 * Draws the right column from one TappRightPanelState snapshot and sends every tap back through
 * TappRightCallbacks. TappRightPage builds the RightMetrics for the current size class and stacks
 * the cards in one column with 12dp gaps. A weighted spacer pushes the exit bar to the bottom.
 * PressCard gives the profile, coins, wallet, giftcard and set-email cards the same shadow, shape
 * and press feedback. The coins card and the exit bar each create a plain Android View when they
 * are composed. They hand it to the host at once through the callbacks, so the host holds live
 * Views inside this Compose tree.
 */
private val CardGray = Color(0xFFDFDFDF)
private val CoinsOrange = Color(0xFFF58220)
private val WalletBlue = Color(0xFF01579B)
private val GiftcardRed = Color(0xFFCB2A1A)
private val BoosterYellow = Color(0xFFFFE857)
private val AlertRed = Color(0xFFDB1A1A)
private val Ink = Color(0xFF0B1F3A)
private val TextGray = Color(0xFF626262)
private val ExitGray = Color(0xFFEEEEEE)
/**
 * One shape serves the shadow, the clip and the notes, so every card's shadow follows the same
 * 10dp corners.
 */
private val CardShape = RoundedCornerShape(10.dp)

/*
 * Suspending press handler that keeps a pressed flag true for as long as a press lasts.
 */
/**
 * Press handler: marks the button pressed and clears the flag once the press ends.
 */
private class ShadowPressAction(private val pressed: MutableState<Boolean>) {
    // Runs as detectTapGestures' onPress, with the gesture scope passed in explicitly. It suspends
    // between the two writes for the whole press, so the card stays in its pressed look until the
    // finger lifts or the gesture is cancelled.
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        pressed.value = true
        // tryAwaitRelease returns on both release and cancel, so the flag is cleared in either
        // case.
        scope.tryAwaitRelease()
        pressed.value = false
    }
}

/*
 * Function object that forwards a tap to the host's onWalletClick.
 */
private class WalletClickAction(private val callbacks: TappRightCallbacks) : () -> Unit {
    /**
     * TappRightPage builds a new instance on each recomposition. PressCard reads the current one
     * through rememberUpdatedState, so a tap always reaches the latest callbacks.
     */
    override fun invoke() = callbacks.onWalletClick()
}

/*
 * Function object that forwards a tap to the host's onGiftcardClick.
 */
private class GiftcardClickAction(private val callbacks: TappRightCallbacks) : () -> Unit {
    override fun invoke() = callbacks.onGiftcardClick()
}

/**
 * All of the column's text goes through here in the nunito family. Colour defaults to Ink and
 * alignment to Start. For example, Note calls rightStyle(Bold, 16.sp, align = Center) and gets
 * centred Ink text.
 */
private fun rightStyle(weight: FontWeight, size: TextUnit, color: Color = Ink, align: TextAlign = TextAlign.Start) =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = nunito, textAlign = align)

/**
 * The cards appear top to bottom in a fixed order. Each optional piece shows only when its state
 * field is non-null or true.
 */
@Composable
internal fun TappRightPage(state: TappRightPanelState, callbacks: TappRightCallbacks) {
    val tv = isTvdpiOrLower()
    // Keyed on the size-class flag, so the metrics are rebuilt only when isTvdpiOrLower changes,
    // not on every recomposition.
    val m = remember(tv) { RightMetrics(tv) }
    Column(
        Modifier.fillMaxSize().padding(start = 8.dp, end = 16.dp, top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProfileCard(state, m, callbacks::onProfileClick)
        CoinsCard(state, m, callbacks)
        // The three notes appear only for non-null texts: booster in yellow, then the two
        // standalone notices in gray.
        state.booster?.let { Note(it, BoosterYellow) }
        state.standaloneNoCheckin?.let { Note(it, CardGray) }
        state.standaloneNoCheckinTime?.let { Note(it, CardGray) }
        if (state.walletVisible) WalletCard(state, m, WalletClickAction(callbacks))
        if (state.giftcard) {
            PressCard(GiftcardRed, onClick = GiftcardClickAction(callbacks)) {
                ButtonRow(R.drawable.giftcard, stringResource(R.string.tapp_giftcard_title), m)
            }
        }
        if (state.setEmail) {
            PressCard(CoinsOrange, onClick = callbacks::onSetEmailClick) {
                ButtonRow(R.drawable.icon_email, stringResource(R.string.tapp_set_email_title), m)
            }
        }
        // Takes all the height the cards leave unused, which keeps the exit bar pinned to the
        // bottom edge.
        Spacer(Modifier.weight(1f))
        ExitBar(state, m, callbacks)
    }
}

/** A card that darkens while pressed and reports a tap; a null onClick makes it inert. */
@Composable
private fun PressCard(color: Color, modifier: Modifier = Modifier, onClick: (() -> Unit)?, content: @Composable BoxScope.() -> Unit) {
    // Press state lives per card. While it is true, the shadow drops from 4dp to 1dp and the alpha
    // layer goes to 0.85.
    val pressed = remember { mutableStateOf(false) }
    val press = remember { ShadowPressAction(pressed) }
    // pointerInput below is keyed on Unit and never restarts. Its onTap reads this holder, so a
    // new onClick from a later recomposition is still the one called.
    val currentOnClick = rememberUpdatedState(onClick)
    Box(
        modifier
            .fillMaxWidth()
            .shadow(if (pressed.value) 1.dp else 4.dp, CardShape)
            .clip(CardShape)
            .background(color)
            .then(if (onClick == null) Modifier else Modifier.pointerInput(Unit) {
                detectTapGestures(onPress = { press(this, it) }, onTap = { currentOnClick.value?.invoke() })
            })
            .graphicsLayer { alpha = if (pressed.value) 0.85f else 1f }
    ) { content() }
}

@Composable
private fun ProfileCard(state: TappRightPanelState, m: RightMetrics, onClick: () -> Unit) {
    // The card is tappable, and shows the pencil, only when settingsVisible is true. Otherwise
    // onClick becomes null and PressCard leaves it inert.
    PressCard(CardGray, onClick = if (state.settingsVisible) onClick else null) {
        Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One modifier serves both image branches, so a downloaded avatar and the fallback
                // drawable get the same inset, size and white circle.
                val avatarModifier = Modifier
                    .padding(start = m.avatarInset, top = m.avatarInset + m.avatarVerticalMargin)
                    .size(m.avatar)
                    .clip(CircleShape)
                    .background(Color.White)
                val avatar = state.avatar
                // A loaded avatar bitmap wins. Without one, the resource id in avatarRes is drawn
                // instead.
                if (avatar != null) Image(avatar, null, avatarModifier, contentScale = ContentScale.Crop)
                else Image(painterResource(state.avatarRes), null, avatarModifier, contentScale = ContentScale.Crop)
                Column(
                    Modifier.weight(1f).padding(start = m.nameStart, top = m.nameTop, end = m.nameEnd, bottom = m.nameBottom)
                ) {
                    Text(state.userName, style = rightStyle(FontWeight.ExtraBold, m.statSize), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Stat(state.checkinIcon, R.drawable.stat_checkin, state.checkins, m)
                        Spacer(Modifier.width(m.statGroupGap))
                        Stat(state.prizeIcon, R.drawable.stat_prize, state.prizes, m)
                    }
                }
                if (state.settingsVisible) {
                    Box(Modifier.padding(end = m.settingsEnd)) {
                        Image(painterResource(R.drawable.icons8_edit_pencil), null, Modifier.size(m.settingsIcon))
                        if (state.profileAlert) AlertDot(m, Modifier.align(Alignment.TopEnd))
                    }
                }
            }
            Column(Modifier.padding(horizontal = 12.dp).padding(top = 8.dp)) {
                // The percent is scaled into the 0 to 1 range the bar expects. For example, 60
                // becomes 0.6 and fills 60 percent of the track.
                LinearProgressIndicator(
                    progress = { state.profilePercent / 100f },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = CoinsOrange,
                    trackColor = Color.White,
                )
                // Shows the same number as the bar, followed by the localised label, for example
                // "60% " plus the profile_progression text.
                Text(
                    "${state.profilePercent}% " + stringResource(R.string.profile_progression),
                    Modifier.padding(top = 4.dp),
                    style = rightStyle(FontWeight.Normal, 13.sp, TextGray)
                )
            }
        }
    }
}

/**
 * Emits an icon, a gap and a value straight into the caller's Row. A supplied bitmap icon wins
 * over the fallback drawable.
 */
@Composable
private fun Stat(icon: androidx.compose.ui.graphics.ImageBitmap?, fallback: Int, value: String, m: RightMetrics) {
    if (icon != null) Image(icon, null, Modifier.size(m.statIcon))
    else Image(painterResource(fallback), null, Modifier.size(m.statIcon))
    Spacer(Modifier.width(m.statGap))
    Text(value, style = rightStyle(FontWeight.Bold, m.statSize, TextGray))
}

@Composable
private fun AlertDot(m: RightMetrics, modifier: Modifier = Modifier) {
    Box(modifier.size(m.alertDot).clip(CircleShape).background(AlertRed))
}

@Composable
private fun CoinsCard(state: TappRightPanelState, m: RightMetrics, callbacks: TappRightCallbacks) {
    // Each change of coinFlip turns the coin once around its vertical axis.
    val turn = remember { Animatable(0f) }
    // Keyed on coinFlip, so each new value restarts this block and cancels any turn still running.
    LaunchedEffect(state.coinFlip) {
        // Zero means no flip was requested, so the first composition does not spin the coin.
        if (state.coinFlip == 0) return@LaunchedEffect
        // Snapping back first makes every flip a full turn from the front. For example, a change
        // from 3 to 4 turns 0 to 360 degrees over 800ms, even if the previous turn was cut off
        // halfway.
        turn.snapTo(0f)
        turn.animateTo(360f, tween(800))
    }
    // A null onClick keeps the coins card inert, but it still gets the card's shadow and shape.
    PressCard(CoinsOrange, onClick = null) {
        // A plain View over the card, the start of the card's shared-element transition.
        AndroidView(
            factory = { ctx -> View(ctx).also { it.transitionName = "card_view_coins"; callbacks.onCoinsCardViewReady(it) } },
            modifier = Modifier.matchParentSize()
        )
        // Drawn after the transition View and before the column, so the snow falls behind the
        // title and counter.
        if (state.christmas) Snowfall(Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = m.coinsBottomPad), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.tapp_coins_title), style = rightStyle(FontWeight.Bold, m.coinsTitle, Color.White))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // turn.value is read inside the graphicsLayer block, so each animation frame only
                // updates the layer's rotation.
                val coinModifier = Modifier.padding(top = m.coinIconTop).size(m.coinIcon).graphicsLayer { rotationY = turn.value }
                val coin = state.coinImage
                if (coin != null) Image(coin, null, coinModifier) else Image(painterResource(R.drawable.coin), null, coinModifier)
                RollingText(
                    state.coinsText, state.coinsAnimMillis, m.coinsNumber, Color.White,
                    Modifier.padding(start = 8.dp, top = m.coinNumberTop)
                )
            }
        }
    }
}

@Composable
private fun WalletCard(state: TappRightPanelState, m: RightMetrics, onClick: () -> Unit) {
    // Disabled and clickable are separate flags. A card can be dimmed to half opacity and still
    // take taps, or be fully opaque and inert.
    PressCard(
        WalletBlue,
        Modifier.alpha(if (state.walletDisabled) 0.5f else 1f),
        onClick = if (state.walletClickable) onClick else null
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = m.walletEnd, top = 10.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.symb_icon_eur), null, Modifier.size(m.buttonIcon / 2))
                Text(
                    stringResource(R.string.wallet_summary_title),
                    Modifier.weight(1f).padding(start = 8.dp),
                    style = rightStyle(FontWeight.Bold, m.buttonTitle, Color.White)
                )
                if (state.walletAlert) AlertDot(m)
            }
            val balance = state.walletBalance
            // With no balance the card shows the charge label instead of the amount.
            if (balance != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets the amount shrink to its own width, so the settings gear
                    // sits right after it.
                    RollingText(balance, state.balanceAnimMillis, m.balance, Color.White, Modifier.weight(1f, fill = false))
                    if (state.walletSettings) {
                        Image(
                            painterResource(R.drawable.settings), null,
                            Modifier.padding(start = m.gearPad).size(m.gear)
                        )
                    }
                }
            } else {
                Text(stringResource(R.string.wallet_charge), style = rightStyle(FontWeight.ExtraBold, m.coinsTitle, Color.White))
            }
        }
    }
}

@Composable
private fun ButtonRow(icon: Int, title: String, m: RightMetrics) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(icon), null, Modifier.size(m.buttonIcon))
        Text(title, Modifier.padding(start = 12.dp), style = rightStyle(FontWeight.ExtraBold, m.buttonTitle, Color.White))
    }
}

/**
 * Not a PressCard, so notes have no shadow and take no taps.
 */
@Composable
private fun Note(text: String, color: Color) {
    Box(Modifier.fillMaxWidth().clip(CardShape).background(color).padding(12.dp)) {
        Text(text, style = rightStyle(FontWeight.Bold, 16.sp, align = TextAlign.Center), modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun ExitBar(state: TappRightPanelState, m: RightMetrics, callbacks: TappRightCallbacks) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(m.exitHeight)
            .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
            .background(ExitGray)
    ) {
        // The ProgressView fills the bar behind the icon and label, which are drawn over it by the
        // Row below.
        AndroidView(
            factory = { ctx ->
                ProgressView(ctx).apply {
                    // A 35 percent alpha orange, so the countdown fill stays light enough for the
                    // exit label on top to read.
                    setProgressPaintColor(CoinsOrange.copy(alpha = 0.35f).toArgb())
                    // Reports the new width on every layout change. For example, left 0 and right
                    // 420 report 420.
                    addOnLayoutChangeListener { _, l, _, r, _, _, _, _, _ -> callbacks.onProgressViewSized(r - l) }
                    // Called inside the factory, before the view has been laid out, so the host
                    // gets the view before any width is reported.
                    callbacks.onProgressViewReady(this)
                }
            },
            modifier = Modifier.matchParentSize()
        )
        Row(
            Modifier
                .matchParentSize()
                .then(if (state.exitEnabled) Modifier.pointerInput(Unit) { detectTapGestures { callbacks.onExitClick() } } else Modifier)
                .padding(horizontal = m.exitSide),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Image(painterResource(R.drawable.exit), null, Modifier.size(24.dp))
            Text(
                state.exitText ?: stringResource(R.string.tapp_exit),
                Modifier.padding(start = 8.dp),
                style = rightStyle(FontWeight.ExtraBold, m.exitText)
            )
        }
    }
}
