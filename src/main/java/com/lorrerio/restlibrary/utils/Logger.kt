/*
 * The app's log: one-line messages printed through android.util.Log under the tag "LORRERIO", or
 * under the tag given, callable from Java through JvmStatic.
 */
package com.lorrerio.restlibrary.utils

import android.util.Log

object Logger {

    const val TAG = "LORRERIO"

    @JvmStatic
    fun info(message: String?) {
        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun info(tag: String, message: String?) {
        Log.i(tag, message.toString())
    }

    @JvmStatic
    fun debug(message: String?) {
        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun error(message: String?) {
        Log.e(TAG, message.toString())
    }

    @JvmStatic
    fun error(message: String?, throwable: Throwable?) {
        Log.e(TAG, message.toString(), throwable)
    }
}
