/*
 * Answers a "remove_data" command by calling ActivityManager.clearApplicationUserData, which
 * erases this app's data on disk and stops its process.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context
import com.lorrerio.restlibrary.utils.Logger

class RemoveData private constructor() : com.lorrerio.restlibrary.commands.CommandMessageType() {

    companion object {
        private var instance: com.lorrerio.restlibrary.attivitapp.commands.RemoveData? = null

        @JvmStatic
        fun getInstance() = instance ?: com.lorrerio.restlibrary.attivitapp.commands.RemoveData().also {
            instance = it
        }
    }

    override fun isMyType(context: Context?, data: com.google.gson.JsonObject): Boolean {
        val bool = data["action"].asString == "remove_data"

        if (bool) {

            Logger.info("RemoveData message arrived")
        }

        return bool
    }

    /**
     * The payload is not read, and the boolean result of the call is discarded, so a refused clear
     * goes unreported.
     */
    override fun handleIntent(context: Context, data: com.google.gson.JsonObject?) {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).clearApplicationUserData()
    }
}
