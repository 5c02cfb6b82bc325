/*
 * Caches bitmaps for shop graphics process-wide and offers helpers to fetch, resize and tile them.
 * A remote URL is loaded through Coil's shared loader, can be matched to a resource's width, and
 * can then be wrapped as a repeating drawable.
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import coil3.Image
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.target.Target
import coil3.toBitmap

/**
 * These are shared mutable globals, null until assigned, with no synchronization.
 */
var coin_bitmap: Bitmap? = null
var cover_prize_bitmap: Bitmap? = null
var prize_pattern: Bitmap? = null
var statcheckin_bitmap: Bitmap? = null
var statprize_bitmap: Bitmap? = null
var statunipoint_bitmap: Bitmap? = null

fun CurrentShop.addShopPrizes(shop_prizes: List<Product>) {
    // Throws NullPointerException when products is null, and appends duplicates as they are.
    products!!.addAll(shop_prizes)
}

fun scaledLikeResource(context: Context, resId: Int, bitmap: Bitmap): Bitmap {
    // Decodes the resource only to read its width. A null decode returns the bitmap unchanged.
    val ref = BitmapFactory.decodeResource(context.resources, resId)
    if (ref != null) {
        val width = ref.width
        // Porta la bitmap alla larghezza della risorsa mantenendo le proporzioni
        if (width != bitmap.width) {
            // For example, a resource width of 100 and a 200x50 bitmap give a 100x25 bitmap.
            return Bitmap.createScaledBitmap(
                bitmap,
                width,
                Math.round(bitmap.height.toFloat() * width / bitmap.width),
                true,
            )
        }
    }
    return bitmap
}

fun preloadRemoteBitmap(context: Context, url: String, onLoaded: (Bitmap) -> Unit) {
    synchronized(remoteBitmapsInFlight) {
        // add returns false for a URL already loading, so the duplicate call returns at once and
        // its callback never runs.
        if (!remoteBitmapsInFlight.add(url)) return
    }

    fun finished() {
        synchronized(remoteBitmapsInFlight) { remoteBitmapsInFlight.remove(url) }
    }

    val applicationContext = context.applicationContext!!
    val request = ImageRequest.Builder(applicationContext)
        .data(url)
        .allowHardware(false)
        .target(
            object : Target {
                override fun onSuccess(result: Image) {
                    // Clears the in-flight mark first, so the same URL can be requested again
                    // after it finishes or fails.
                    finished()
                    onLoaded(result.toBitmap())
                }

                override fun onError(error: Image?) {
                    finished()
                }

                override fun onStart(placeholder: Image?) {}
            },
        )
        .build()
    SingletonImageLoader.get(applicationContext).enqueue(request)
}

private val remoteBitmapsInFlight = mutableSetOf<String>()

fun generateBitmap(context: Context, bitmap: Bitmap): BitmapDrawable {
    val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
    bitmapDrawable.tileModeX = Shader.TileMode.REPEAT
    bitmapDrawable.tileModeY = Shader.TileMode.REPEAT
    bitmapDrawable.setDither(true)
    return bitmapDrawable
}
