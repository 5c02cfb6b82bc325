/*
 * Hooks to the host for the right column: click events for wallet, profile, gift card, exit and
 * email, plus the coins card view, the progress view and its measured width.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.view.View
import com.lorrerio.restlibrary.view.ProgressView

/**
 * Callbacks the right-column panel reports back to its host.
 */
internal interface TappRightCallbacks {
    fun onWalletClick()
    fun onProfileClick()
    /** The coins card view is ready. */
    fun onCoinsCardViewReady(view: View)
    fun onGiftcardClick()
    fun onExitClick()
    fun onSetEmailClick()
    /** The progress view is ready. */
    fun onProgressViewReady(view: ProgressView)
    /** The progress view's width. */
    fun onProgressViewSized(width: Int)
}
