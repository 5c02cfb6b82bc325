/*
 * Function object that forwards a tap to the host's onGiftcardClick.
 */
package com.lorrerio.attivitapp_tablet.ui

private class GiftcardClickAction(private val callbacks: TappRightCallbacks) : () -> Unit {
    override fun invoke() = callbacks.onGiftcardClick()
}
