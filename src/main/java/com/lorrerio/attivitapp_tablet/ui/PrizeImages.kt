/*
 * Declares a synchronous lookup for an image already held for a URL and a suspending load; both
 * may return null.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Loader delle immagini dei premi.
 *
 *  - [cached] = immagine già disponibile per l'URL, se presente.
 *  - [load] = caricamento asincrono dell'immagine per l'URL.
 */
interface PrizeImages {
    fun cached(url: String): ImageBitmap?
    suspend fun load(url: String): ImageBitmap?
}
