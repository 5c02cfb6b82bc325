package com.lorrerio.attivitapp_tablet.ui.dialogs

/** Countdown state: the progress bar value, its maximum and the `m:ss` label. */
data class WalletCountdown(val progress: Int = 0, val max: Int = WALLET_COUNTDOWN_SECONDS, val time: String = "0:40")
