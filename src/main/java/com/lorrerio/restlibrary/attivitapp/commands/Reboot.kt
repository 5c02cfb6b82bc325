/*
 * Answers a "reboot" command on rooted devices: it closes the Ably connection, posts a
 * "turn"/"off" event through RestClient, waits one second and runs reboot in a root shell. Without
 * root, handleIntent does nothing.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.RootShell

class Reboot private constructor() : com.lorrerio.restlibrary.commands.CommandMessageType() {

    companion object {
        private var instance: com.lorrerio.restlibrary.attivitapp.commands.Reboot? = null

        @JvmStatic
        fun getInstance() = instance ?: com.lorrerio.restlibrary.attivitapp.commands.Reboot().also {
            instance = it
        }
    }

    override fun isMyType(context: Context, data: com.google.gson.JsonObject): Boolean {
        val bool = data["action"].asString == "reboot"

        if (bool) {

            Logger.info("Reboot message arrived")
        }

        return bool
    }

    override fun handleIntent(context: Context, data: com.google.gson.JsonObject?) {
        if (RootShell.isAvailable()) {
            com.lorrerio.restlibrary.communications.AblyHandler.getInstance(context).close()
            com.lorrerio.restlibrary.attivitapp.RestClient.getInstance().postEvent(com.lorrerio.restlibrary.model.event.Event(context, "turn", "off"))
            try {
                // Runs only after Ably is closed and the event is posted; an interruption or a
                // lost root shell is just printed, so the device then stays up with Ably closed.
                Thread.sleep(1000)
                RootShell.run("reboot")
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: RootShell.UnavailableException) {
                e.printStackTrace()
            }
        }
    }
}
