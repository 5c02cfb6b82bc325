/*
 * Reads the shop from StatusManager each time the intent is built, so the result tracks the latest
 * shop data.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.Context
import android.content.Intent
import com.lorrerio.restlibrary.communications.StatusManager

/**
 * Decides which QR flow to open for the current shop: the plain QR code
 * screen for QR-only shops, the prize QR code screen otherwise.
 */
fun qrEntryIntent(context: Context): Intent {
    val shop = StatusManager.currentShopData.value
    return if (shop?.qrcode_only == true) {
        Intent(context, QrCodeActivity::class.java)
    } else {
        Intent(context, PrizeQrCodeActivity::class.java)
    }
}
