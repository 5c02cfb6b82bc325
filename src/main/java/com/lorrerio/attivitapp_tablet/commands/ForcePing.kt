/*
 * Recognizes the "force_ping" command among incoming JSON messages and answers it: isMyType tests
 * the message's action field, and handleIntent, which ignores the data it is given, posts an
 * immediate ping and then re-announces this device's presence. One lazily created instance is
 * shared through getInstance.
 */
package com.lorrerio.attivitapp_tablet.commands

import android.content.Context

import com.google.gson.JsonObject
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.commands.CommandMessageType
import com.lorrerio.restlibrary.communications.AblyHandler
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.utils.Logger

class ForcePing private constructor() : CommandMessageType() {

    companion object {
        private var instance: ForcePing? = null

        @JvmStatic
        fun getInstance(): ForcePing {
            if (instance == null) {
                instance = ForcePing()
            }
            return instance!!
        }
    }

    override fun isMyType(context: Context?, data: JsonObject): Boolean {
        val forcePing = data.get("action").asString == "force_ping"
        if (forcePing) {
            Logger.info("ForcePing message arrived")
        }
        return forcePing
    }

    override fun handleIntent(context: Context, data: JsonObject?) {
        // The ping is sent before presence is set again under the current device's id.
        RestClient.getInstance().postPing(true, "force_ping")
        AblyHandler.getInstance(context).setPresence(CurrentDevice.getInstance().device_id)
    }
}
