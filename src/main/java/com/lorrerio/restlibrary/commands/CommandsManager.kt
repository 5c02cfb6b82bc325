/*
 * Dispatches the realtime "command" messages to the registered command types. Only a message whose
 * recipient_id is this device and that carries an "action" is looked at; the first type whose
 * isMyType accepts it handles it, and the others are not asked.
 */
package com.lorrerio.restlibrary.commands

import android.content.Context

import com.google.gson.JsonObject
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.utils.Logger

class CommandsManager private constructor() {

    private val messageTypes: MutableList<CommandMessageType> = ArrayList()

    /**
     * Registering the same type twice keeps one entry, so a command never runs twice.
     */
    @Synchronized
    fun addMessageType(messageType: CommandMessageType) {
        if (!messageTypes.contains(messageType))
            messageTypes.add(messageType)
    }

    /**
     * @return true when a registered type handled the command
     */
    fun handleData(context: Context, data: JsonObject): Boolean {
        val recipient = data.get("recipient_id")
        if (recipient == null || !recipient.isJsonPrimitive || recipient.asString != CurrentDevice.getInstance().device_id) {
            Logger.info("command not for this device: $data")
            return false
        }
        val action = data.get("action")
        if (action == null || !action.isJsonPrimitive) {
            Logger.error("command without action: $data")
            return false
        }
        val types = synchronized(this) { ArrayList(messageTypes) }
        for (type in types) {
            if (type.isMyType(context, data)) {
                type.handleIntent(context, data)
                return true
            }
        }
        Logger.info("command with unknown action " + action.asString)
        return false
    }

    companion object {
        private var instance: CommandsManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): CommandsManager {
            if (instance == null)
                instance = CommandsManager()
            return instance!!
        }
    }
}
