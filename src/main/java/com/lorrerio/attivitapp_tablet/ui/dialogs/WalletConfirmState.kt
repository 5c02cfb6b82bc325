/*
 * Immutable wallet confirmation UI state: title and its visibility, optional description, image,
 * sending flag, optional countdown.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

data class WalletConfirmState(
    val title: String = "",
    val titleVisible: Boolean = true,
    val description: String? = null,
    val image: WalletImage = WalletImage.SPINNING_HOURGLASS,
    val sending: Boolean = false,
    val countdown: WalletCountdown? = null
)
