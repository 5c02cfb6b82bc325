/*
 * Static helpers that build a NotificationChannel or an HttpEngine.Builder straight from their
 * arguments, so callers reach these platform constructors through plain static methods.
 */
package com.lorrerio.restlibrary.utils

import android.app.NotificationChannel
import android.content.Context
import android.net.http.HttpEngine

object PingAlarmExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * HttpEngine is a recent platform API, so callers must check the SDK level before calling
     * this.
     */
    @JvmStatic
    fun newHttpEngineBuilder(context: Context): HttpEngine.Builder {
        return HttpEngine.Builder(context)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun anotherNoOp() {
    }
}
