/*
 * Groups the wallet page callbacks; each defaults to a no-op, so callers supply only those they
 * need.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.camera.view.PreviewView

class WalletRequestActions(
    val onClose: () -> Unit = {},
    val onTile: (WalletTile) -> Unit = {},
    val onTerms: () -> Unit = {},
    val onCharge: () -> Unit = {},
    val onPreviewView: (PreviewView) -> Unit = {}
)
