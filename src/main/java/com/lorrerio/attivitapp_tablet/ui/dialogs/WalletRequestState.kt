/*
 * Immutable snapshot of the wallet request dialog; every step's content sits side by side, so
 * moving between steps only changes step.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString

/**
 * A fresh instance starts on the amounts step, with no tiles and a null summary.
 */
data class WalletRequestState(
    val step: WalletStep = WalletStep.AMOUNTS,
    val giftcard: Boolean = false,
    val title: String = "",
    val rewards: String = "",
    val terms: AnnotatedString = AnnotatedString(""),
    val tiles: List<WalletTile> = emptyList(),
    val summary: WalletSummaryState? = null,
    val confirm: WalletConfirmState = WalletConfirmState(),
    val qrCountdown: WalletCountdown = WalletCountdown(),
    val closeVisible: Boolean = true,
    val buttonColor: Color = Color(0xFFEC720B),
    val buttonTextColor: Color = Color.White,
)
