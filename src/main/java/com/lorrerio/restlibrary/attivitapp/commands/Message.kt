/*
 * Answers a "message" command by opening MessageDialogActivity with the string at
 * data.message_content passed as the "message" extra.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context
import android.content.Intent
import com.lorrerio.restlibrary.commands.CommandMessageType
import com.lorrerio.restlibrary.utils.Logger

class Message : CommandMessageType() {

    companion object {
        private var instance: Message? = null

        @JvmStatic
        fun getInstance() = instance ?: Message().also {
            instance = it
        }
    }

    override fun isMyType(context: Context?, data: com.google.gson.JsonObject): Boolean {
        val bool = data["action"].asString == "message"

        if (bool) {
            Logger.info("Message message arrived")
        }

        return bool
    }

    override fun handleIntent(context: Context, data: com.google.gson.JsonObject) {
        context.startActivity(Intent(
            context,
            com.lorrerio.restlibrary.attivitapp.ui.MessageDialogActivity::class.java
        ).apply {
            this.putExtra("message", data["data"].asJsonObject["message_content"].asString)
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context requires it.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }
}
