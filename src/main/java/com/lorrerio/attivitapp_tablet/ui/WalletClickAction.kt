/*
 * Function object that forwards a tap to the host's onWalletClick.
 */
package com.lorrerio.attivitapp_tablet.ui

private class WalletClickAction(private val callbacks: TappRightCallbacks) : () -> Unit {
    override fun invoke() = callbacks.onWalletClick()
}
