/*
 * Runs media downloads as a foreground service backed by the shared VideoCacheHandler cache.
 * getDownloadManager wires its database provider, download cache and data source factory into a
 * DownloadManager, getScheduler lets the platform resume pending work, and
 * getForegroundNotification renders progress on channel "1", the same channel id passed to the
 * superclass constructor.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.app.Notification

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

import com.lorrerio.attivitapp_tablet.R

import java.util.concurrent.Executor

/**
 * Positional arguments: foreground notification id 123, a 1000 ms notification update interval,
 * channel id "1", the channel name resource, and 0 for no description resource.
 */
class MyDownloadService : DownloadService(123, 1000, "1", R.string.exo_download_notification_channel_name, 0) {
    @OptIn(UnstableApi::class)
    override fun getDownloadManager(): DownloadManager {
        val downloadCache = VideoCacheHandler.getInstance(getApplication()).downloadCache
        // A DownloadManager is built only when the handler has a download cache;
        // Executor(Runnable::run) runs its tasks on the calling thread.
        val manager = downloadCache?.let {
            DownloadManager(
                getApplication(),
                VideoCacheHandler.getInstance(getApplication()).databaseProvider,
                it,
                VideoCacheHandler.getInstance(getApplication()).cacheDataSourceFactory,
                Executor(Runnable::run)
            )
        }
        return manager!!
    }

    @OptIn(UnstableApi::class)
    override fun getScheduler(): Scheduler? {
        // PlatformScheduler uses JobScheduler, available from API 21, here with job id 1.
        return if (Util.SDK_INT >= 21) {
            PlatformScheduler(this, 1)
        } else {
            null
        }
    }

    @OptIn(UnstableApi::class)
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        return DownloadNotificationHelper(this, "1").buildProgressNotification(
            this, R.drawable.ic_logo, null, null, downloads, notMetRequirements
        )
    }
}
