/*
 * Pure formatting helpers for the wallet dialog that build the countdown label, the amount tiles
 * with their bonus and cap marks, and the history lines; none of them keep state.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Key of the tile that lets the user enter a custom amount. */
private const val CUSTOM_AMOUNT = -1

/** Date format of the history rows. */
private const val HISTORY_DATE = "dd/MM/yyyy - HH:mm"

/** Date format of the server timestamps. */
private const val SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

/** Length of the wallet countdown, in seconds. */
internal const val WALLET_COUNTDOWN_SECONDS = 40

/** Milliseconds → "m:ss" formatting for the countdown. */
internal fun walletCountdownText(millisUntilFinished: Long): String {
    // Whole seconds are truncated, so 65,999 ms gives 65 s, which is 1 minute and 5 seconds and is
    // shown as 1:05.
    val totalSeconds = millisUntilFinished / 1000
    val seconds = (totalSeconds % 60).toInt()
    val minutes = (totalSeconds / 60).toInt()
    return if (seconds < 10) "$minutes:0$seconds" else "$minutes:$seconds"
}

/** Maps the amount keys into [WalletTile]s, adding the custom-amount key when enabled,
 *  the free-credit subtitle, the suggested mark and the over-the-cap mark. */
internal fun buildWalletTiles(
    amounts: List<Int>,
    customAmount: Boolean,
    giftcard: Boolean,
    freePercentage: Int?,
    suggested: Int?,
    balance: Double?,
    maxBalance: Int,
    subtitleFormat: String,
): List<WalletTile> {
    // The custom key -1 goes last, after the listed amounts.
    val keys = if (customAmount) amounts + CUSTOM_AMOUNT else amounts
    return keys.map { key ->
        val premium = if (freePercentage != null && !giftcard && key != CUSTOM_AMOUNT)
            // The bonus is freePercentage percent of the key, so 10% of 20 gives 2.0, passed as a
            // float to subtitleFormat.
            String.format(subtitleFormat, freePercentage * key / 100f) else null
        WalletTile(
            amount = key,
            subtitle = premium,
            suggested = suggested != null && suggested == key,
            disabled = balance != null && !giftcard && balance + key > maxBalance
        )
    }
}

/**
 * Reformats the server timestamp for display; if createdAt is null or does not parse, the
 * exception is swallowed and the raw value stays.
 */
internal fun walletHistoryRow(amount: Double, createdAt: String?): WalletHistoryRow {
    var date = createdAt ?: ""
    try {
        date = SimpleDateFormat(HISTORY_DATE, Locale.getDefault())
            .format(SimpleDateFormat(SERVER_DATE, Locale.getDefault())
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(createdAt!!)!!)
    } catch (_: Throwable) {
    }
    val text = String.format("%.2f", amount) + "€ 📆 " + date
    // Only strictly positive amounts get a plus and the positive flag; negative amounts already
    // carry their minus from the format.
    return if (amount > 0) WalletHistoryRow("+$text", true) else WalletHistoryRow(text, false)
}
