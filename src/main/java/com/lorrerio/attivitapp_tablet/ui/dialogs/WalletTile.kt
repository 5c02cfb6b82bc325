/*
 * One amount tile; custom is recomputed from amount on each read rather than stored.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

data class WalletTile(
    val amount: Int,
    val subtitle: String? = null,
    val suggested: Boolean = false,
    val disabled: Boolean = false,
) {
    // An amount of -1 marks the tile for a custom amount
    val custom: Boolean get() = amount == -1
}
