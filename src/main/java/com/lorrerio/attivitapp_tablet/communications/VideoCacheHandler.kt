/*
 * Builds the Media3 pieces that let the video player read from a disk cache. A SimpleCache with no
 * eviction lives in the app's external files directory, or in the internal files directory when
 * external storage is unavailable. A CacheDataSource wraps that cache, and cache misses fall back
 * to HTTP. Playback only reads the cache, while addDownload asks MyDownloadService to fetch a URL
 * into it. getInstance keeps one instance per process, because a cache directory can be opened by
 * only one SimpleCache at a time.
 */
package com.lorrerio.attivitapp_tablet.communications

import android.app.Application
import android.content.Context
import android.net.Uri
import android.net.http.HttpEngine
import android.os.Build

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpEngineDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.lorrerio.restlibrary.utils.Logger

import java.io.File
import java.util.concurrent.Executors

/*
A cache is made of the videos played in the player, to avoid unnecessary network traffic.
Videos are downloaded through MyDownloadService and then reused without the need to be redownloaded.
*/

class VideoCacheHandler private constructor(val mContext: Context) {

    /**
     * The database provider holds the cache index. It is declared before downloadCache because
     * property initializers run in declaration order.
     */
    val databaseProvider: StandaloneDatabaseProvider = StandaloneDatabaseProvider(mContext)
    /**
     * NoOpCacheEvictor never removes content, so the cache grows with every downloaded video.
     */
    val downloadCache: SimpleCache? = getDownloadDirectory()?.let { directory ->
        SimpleCache(directory, NoOpCacheEvictor(), databaseProvider)
    }

    /**
     * A null write sink factory makes this source read-only: cache hits come from disk, and misses
     * stream over HTTP without being stored, so only downloads fill the cache. The listener just
     * logs.
     */
    val cacheDataSourceFactory: DataSource.Factory =
        downloadCache?.let { cache ->
            CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(getHttpDataSourceFactory())
                .setCacheWriteDataSinkFactory(null)
                .setEventListener(object : CacheDataSource.EventListener {
                    override fun onCacheIgnored(reason: Int) {
                        Logger.info("onCacheIgnored")
                    }

                    override fun onCachedBytesRead(
                        cacheSizeBytes: Long,
                        cachedBytesRead: Long
                    ) {
                        Logger.info("onCachedBytesRead")
                    }
                })
        }!!

    val defaultMediaSourceFactory: DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(mContext)
            .setDataSourceFactory(cacheDataSourceFactory)

    /**
     * On API 34 and above, the platform HttpEngine is used with callbacks on a single-thread
     * executor; older versions use DefaultHttpDataSource. Every call builds a new engine and
     * executor.
     */
    @Synchronized
    @OptIn(UnstableApi::class)
    fun getHttpDataSourceFactory(): DataSource.Factory {
        val applicationContext = mContext.applicationContext
        return if (Build.VERSION.SDK_INT >= 34) {
            val httpEngine = HttpEngine
                .Builder(applicationContext)
                .build()
            HttpEngineDataSource.Factory(httpEngine, Executors.newSingleThreadExecutor())
        } else {
            DefaultHttpDataSource.Factory()
        }
    }

    /**
     * Prefers app-specific external storage and falls back to a "downloads" folder of the
     * internal filesDir, which the cache does not share with the app's other files, when
     * getExternalFilesDir returns null, for example when shared storage is not mounted.
     */
    @Synchronized
    private fun getDownloadDirectory(): File? {
        var downloadDirectory = mContext.getExternalFilesDir(/* type= */ null)
        if (downloadDirectory == null) {
            downloadDirectory = File(mContext.filesDir, "downloads")
        }
        return downloadDirectory
    }

    fun getMediaSourceFactory(): DefaultMediaSourceFactory {
        return defaultMediaSourceFactory
    }

    @OptIn(UnstableApi::class)
    fun addDownload(url: String, context: Context) {
        // The URL serves as both the download id and the content URI, so adding the same URL again
        // targets the same download entry.
        val downloadRequest = DownloadRequest.Builder(
            url,
            Uri.parse(url)
        ).build()

        DownloadService.sendAddDownload(
            context,
            MyDownloadService::class.java,
            downloadRequest, /* foreground= */
            false
        )
    }

    companion object {
        @Volatile
        private var instance: VideoCacheHandler? = null

        /**
         * This is double-checked locking: the volatile field lets the fast path skip the lock, and
         * the second null check inside synchronized keeps two threads from each opening a cache on
         * the same directory.
         */
        fun getInstance(context: Application): VideoCacheHandler {
            return instance ?: synchronized(this) {
                instance ?: VideoCacheHandler(context).also { instance = it }
            }
        }
    }
}
