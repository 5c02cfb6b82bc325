/*
 * Answers an "update_app" command by passing the download URL and an optional MD5 to
 * UpdatesHandler.downloadApp on a new thread, so the caller returns without waiting for the
 * download.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context
import com.lorrerio.restlibrary.utils.Logger
import java.io.IOException

class Update private constructor() : com.lorrerio.restlibrary.commands.CommandMessageType() {

    companion object {
        private var instance: com.lorrerio.restlibrary.attivitapp.commands.Update? = null

        @JvmStatic
        fun getInstance() = instance ?: com.lorrerio.restlibrary.attivitapp.commands.Update().also {
            instance = it
        }
    }

    override fun isMyType(context: Context?, data: com.google.gson.JsonObject): Boolean {
        val bool = data["action"].asString == "update_app"

        if (bool) {

            Logger.info("Update message arrived")
        }

        return bool
    }

    override fun handleIntent(context: Context, data: com.google.gson.JsonObject) {
        // data.update_url is required; if it is missing, asString fails on null before any thread
        // starts.
        val json = data["data"].asJsonObject
        val url = json["update_url"].asString
        // A missing key, JSON null or blank string all give md5 = null; for example "" and "  "
        // become null, while "abc" is kept.
        val md5 = json["md5"]?.let { if(!it.isJsonNull) it.asString else null }?.takeIf { it.isNotBlank() }

        Thread {
            try {
                com.lorrerio.restlibrary.utils.UpdatesHandler.getInstance()
                    .downloadApp(context, true, true, true, com.lorrerio.restlibrary.model.UpdateResponse(
                        url,
                        md5
                    ))
            } catch (e: IOException) {
                // Only IOException is caught; it is printed and the thread ends without retrying.
                e.printStackTrace()
            }
        }.start()
    }

}
