/*
 * Starts EmojiCompat at application start, so that text views show current emoji. It uses the
 * device's downloadable emoji font provider; a device without one keeps the system emoji.
 */
package com.lorrerio.restlibrary.view

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import com.lorrerio.restlibrary.utils.Logger

object EmojiCompatHandler {

    @JvmStatic
    fun initializeEmojiCompat(context: Context) {
        val config = DefaultEmojiCompatConfig.create(context)
        if (config == null) {
            Logger.info("EmojiCompat: no emoji font provider, system emoji kept")
            return
        }
        config.setReplaceAll(true)
        EmojiCompat.init(config)
    }
}
