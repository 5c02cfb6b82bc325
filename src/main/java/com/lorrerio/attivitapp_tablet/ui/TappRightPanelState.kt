/*
 * Holds every value the right-hand panel shows (profile, coins and wallet cards plus standalone
 * texts) as Compose snapshot state. Callers assign properties directly and any composable reading
 * them recomposes, with no required call order. Each property starts at a neutral default: empty
 * or "0" text, null images and strings, and false flags except settingsVisible, walletClickable
 * and exitEnabled, which start true.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.lorrerio.attivitapp_tablet.R

/**
 * Observable state for the right panel.
 *
 * Properties live in Compose snapshot state, so any mutation automatically schedules
 * the panel to re-render.
 */
class TappRightPanelState {
    // Profile card
    var userName by mutableStateOf("")
    /**
     * Counts are kept as display strings, so callers format numbers before assigning them.
     */
    var checkins by mutableStateOf("0")
    var prizes by mutableStateOf("0")
    var avatar by mutableStateOf<ImageBitmap?>(null)
    /**
     * Int state holder avoids boxing; starts at the bundled default avatar drawable while the
     * avatar bitmap stays null.
     */
    var avatarRes by mutableIntStateOf(R.drawable.default_user_avatar_o)
    var checkinIcon by mutableStateOf<ImageBitmap?>(null)
    var prizeIcon by mutableStateOf<ImageBitmap?>(null)

    var christmas by mutableStateOf(false)

    /** % profile completeness */
    var profilePercent by mutableIntStateOf(0)

    var settingsVisible by mutableStateOf(true)

    var profileAlert by mutableStateOf(false)

    // Coins card
    var coinsText by mutableStateOf("0")

    var coinsAnimMillis by mutableStateOf(0L)

    var coinImage by mutableStateOf<ImageBitmap?>(null)

    var coinFlip by mutableIntStateOf(0)

    // Wallet card
    var walletVisible by mutableStateOf(false)
    var walletDisabled by mutableStateOf(false)
    var walletAlert by mutableStateOf(false)

    /** wallet balance text; null when not set */
    var walletBalance by mutableStateOf<String?>(null)
    var walletSettings by mutableStateOf(false)

    var walletClickable by mutableStateOf(true)

    var giftcard by mutableStateOf(false)

    var balanceAnimMillis by mutableStateOf(0L)

    // Standalone text boxes
    var standaloneNoCheckin by mutableStateOf<String?>(null)

    var standaloneNoCheckinTime by mutableStateOf<String?>(null)

    var booster by mutableStateOf<String?>(null)

    var setEmail by mutableStateOf(false)

    var exitText by mutableStateOf<String?>(null)
    var exitEnabled by mutableStateOf(true)
}
