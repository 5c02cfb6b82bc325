/*
 * Holds the right panel's sizes and text sizes as read-only properties. Each one is picked once,
 * when the object is built, from the single tv flag, and never changes after that. Every panel
 * drawn for the same size class can therefore read the same instance.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The fixed sizes of the right panel, picked once by size class (TV or not).
 */
internal class RightMetrics(tv: Boolean) {
    val avatar = if (tv) 75.dp else 72.dp
    /**
     * This is zero off TV, so the margin adds space only on the TV layout.
     */
    val avatarVerticalMargin = if (tv) 12.dp else 0.dp
    val avatarInset = if (tv) 6.dp else 5.dp
    val nameStart = if (tv) 12.dp else 16.dp
    val nameTop = if (tv) 12.dp else 16.dp
    val nameEnd = if (tv) 36.dp else 28.dp
    val nameBottom = if (tv) 12.dp else 0.dp
    /**
     * From here on, each value is chosen as a plain number and only then turned into sp or dp, so
     * both branches always get the same unit.
     */
    val statSize = (if (tv) 26 else 22).sp
    val statIcon = (if (tv) 22f else 20f).dp
    val statGap = (if (tv) 5f else 3f).dp
    val statGroupGap = (if (tv) 18f else 14f).dp
    val settingsIcon = (if (tv) 25f else 24f).dp
    val settingsEnd = (if (tv) 13f else 11f).dp
    val alertDot = (if (tv) 10f else 9f).dp
    val coinsBottomPad = (if (tv) 6f else 5f).dp
    val coinsTitle = (if (tv) 18 else 16).sp
    val coinsNumber = (if (tv) 43 else 36).sp
    val coinIcon = (if (tv) 38f else 37f).dp
    val coinIconTop = (if (tv) 3f else 2f).dp
    val coinNumberTop = (if (tv) 0f else -1f).dp
    val buttonTitle = (if (tv) 18 else 16).sp
    val buttonIcon = (if (tv) 60f else 55f).dp
    val walletEnd = (if (tv) 18f else 16f).dp
    val balance = (if (tv) 46 else 38).sp
    val gear = (if (tv) 36f else 24f).dp
    val gearPad = (if (tv) 8f else 3f).dp
    /**
     * gearTop is negative in both cases: -28 dp on TV and -16 dp otherwise.
     */
    val gearTop = (if (tv) -28f else -16f).dp
    val exitSide = (if (tv) 52f else 30f).dp
    val exitHeight = (if (tv) 55f else 50f).dp
    /**
     * This is the only size that ignores tv: it is 18 sp either way.
     */
    val exitText = 18.sp
}
