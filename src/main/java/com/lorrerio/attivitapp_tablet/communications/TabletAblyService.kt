/*
 * Extends the library's AblyService so that, on Android 8 and later, it creates a silent
 * low-importance notification channel and promotes itself to a foreground service as soon as it is
 * created. It is meant to be started, not bound: onBind returns null.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.ServiceCompat

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.communications.AblyService
import com.lorrerio.restlibrary.utils.Utils

import java.util.logging.Logger

class TabletAblyService : AblyService() {
    override fun onCreate() {
        super.onCreate()
        Logger.getLogger("asd").info("TabletAblyService onCreate")
        // Below API 26 no channel is created and startForeground is never called, so the service
        // runs as an ordinary started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "lorrerio",
                "Lorrerio", NotificationManager.IMPORTANCE_LOW
            )
            // Clearing the sound keeps the persistent notification silent.
            notificationChannel.setSound(null, null)
            val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            val notification: Notification? = Utils.createNotification(this, null, R.drawable.ic_notications)
            Logger.getLogger("asd").info("TabletAblyService notification=${notification}")
            if (notification != null) {
                // From API 34, a foreground start must name a service type, here remote messaging,
                // which also has to be declared for this service in the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Logger.getLogger("asd").info("TabletAblyService startForeground")
                    ServiceCompat.startForeground(
                        this,
                        1,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                    )
                } else {
                    startForeground(1, notification)
                }
            }
        }
    }
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
