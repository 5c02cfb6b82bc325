/*
 * The internal update of the app, in blocking calls for a worker thread: checkUpdatesFromJava asks
 * the server (AttivitAppParams.INTERNAL_UPDATES, with this device's id, version and type, and
 * whether the server should also check the paired device) whether a newer version exists;
 * downloadUpdatesFromJava downloads the one found through UpdatesHandler, which verifies its MD5,
 * reports the progress and installs it.
 */
package com.lorrerio.restlibrary.utils.updater

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lorrerio.restlibrary.attivitapp.AttivitAppParams
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.UpdateResponse
import com.lorrerio.restlibrary.model.Version
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.UpdatesHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

class UpdateManager {

    /** The server's answer, or null when it could not be had. */
    fun checkUpdatesFromJava(context: Context, checkPairedDevice: Boolean): UpdateModel? {
        val device = CurrentDevice.getInstance()
        val url = String.format(
            AttivitAppParams.INTERNAL_UPDATES,
            device.device_id, Version.getName(context), device.device_type, checkPairedDevice
        )
        val request = Request.Builder()
            .url(url)
            .header(TOKEN_HEADER, StatusManager.getToken(context))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) {
                    Logger.info("UpdateManager: update check failed code=${response.code}")
                    null
                } else {
                    Gson().fromJson(body, UpdateModel::class.java)
                }
            }
        } catch (e: IOException) {
            Logger.error("UpdateManager: update check failed", e)
            null
        } catch (e: JsonParseException) {
            Logger.error("UpdateManager: update answer not readable", e)
            null
        }
    }

    fun downloadUpdatesFromJava(context: Context, update: UpdateModel, callback: GenericCallback) {
        val fileUrl = update.file_url
        if (!update.new_version_available || fileUrl.isNullOrEmpty()) {
            callback.onError("no update available")
            return
        }
        try {
            UpdatesHandler.getInstance().downloadApp(context, false, true, false, UpdateResponse(fileUrl, update.md5))
            callback.onSuccess()
        } catch (e: IOException) {
            Logger.error("UpdateManager: update download failed", e)
            callback.onError(e.message)
        }
    }

    companion object {
        private const val TOKEN_HEADER = "x-access-token"
        private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
