/*
 * Loads images as bitmaps through Coil's shared loader and keeps the decoded results in an
 * in-memory LRU, keyed by the exact URL string. load checks the LRU first, then runs a request and
 * stores only successful results. cached only reads the LRU. prefetch runs load on a background
 * scope without waiting for it. download only enqueues a 1x1 request, so its result never enters
 * the LRU.
 */
package com.lorrerio.attivitapp_tablet

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.size.Size
import coil3.toBitmap

import com.lorrerio.restlibrary.utils.Logger

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppImages {

    /**
     * SupervisorJob keeps one failed prefetch from cancelling the other launched loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Cache in memoria delle immagini già caricate. */
    private val recent = object : LruCache<String, Bitmap>(recentBytes()) {
        // Entries are weighed in bytes, so the limit is a byte budget: a 256 MB heap gives 32 MB,
        // and a 512 MB heap is capped at 48 MB.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // Un ottavo della memoria disponibile, fra 8 e 48 MB.
    private fun recentBytes(): Int =
        (Runtime.getRuntime().maxMemory() / 8).coerceIn(8L * 1024 * 1024, 48L * 1024 * 1024).toInt()

    /**
     * Bitmap dell'immagine via Coil, con cache in memoria sull'LRU sopra.
     * Con offlineOnly il network è disattivato. Restituisce null se
     * l'immagine non è disponibile.
     */
    suspend fun load(context: Context, url: String, offlineOnly: Boolean = false): Bitmap? {
        // A hit returns the same Bitmap instance and never reaches Coil.
        recent.get(url)?.let { return it }
        val applicationContext = context.applicationContext
        // Without hardware bitmaps, the result is a software bitmap whose pixels can be read. With
        // offlineOnly, a miss in Coil's caches ends in ErrorResult and null.
        val request = ImageRequest.Builder(applicationContext)
            .data(url)
            .allowHardware(false)
            .apply { if (offlineOnly) networkCachePolicy(CachePolicy.DISABLED) }
            .build()
        return when (val result = SingletonImageLoader.get(applicationContext).execute(request)) {
            is SuccessResult -> result.image.toBitmap().also { recent.put(url, it) }
            is ErrorResult -> {
                // Solo l'host, mai l'URL intero.
                Logger.info(
                    "AppImages: cannot load ${hostOf(url)}: ${result.throwable.javaClass.simpleName}"
                )
                // Failures are not cached, so the next call tries again.
                null
            }
        }
    }

    internal fun clearRecent() = recent.evictAll()

    /** Bitmap già in cache in memoria, null se va scaricato. */
    fun cached(url: String): Bitmap? = recent.get(url)

    /**
     * Fire-and-forget: a success lands in the LRU, where cached can later find it. A null or empty
     * url is ignored.
     */
    fun prefetch(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        scope.launch { load(context, url) }
    }

    fun download(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        val applicationContext = context.applicationContext
        val request = ImageRequest.Builder(applicationContext)
            .data(url)
            .size(Size(1, 1))
            .build()
        SingletonImageLoader.get(applicationContext).enqueue(request)
    }

    // Solo l'host, senza riportare l'URL completo nei log.
    private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: "?"
}
