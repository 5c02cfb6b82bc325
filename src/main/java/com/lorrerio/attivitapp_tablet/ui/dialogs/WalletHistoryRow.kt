package com.lorrerio.attivitapp_tablet.ui.dialogs

/** A formatted history line and whether its amount is positive. */
data class WalletHistoryRow(val text: String, val positive: Boolean)
