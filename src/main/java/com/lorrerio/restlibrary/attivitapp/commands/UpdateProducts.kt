/*
 * Answers an "update_products" command by asking RestClient for the shop, with an
 * UpdateProductsCallback built on the context receiving the result.
 */
package com.lorrerio.restlibrary.attivitapp.commands

import android.content.Context
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.utils.Logger

class UpdateProducts private constructor() : com.lorrerio.restlibrary.commands.CommandMessageType() {

    companion object {
        private var instance: com.lorrerio.restlibrary.attivitapp.commands.UpdateProducts? = null

        @JvmStatic
        fun getInstance() = instance ?: com.lorrerio.restlibrary.attivitapp.commands.UpdateProducts().also {
            instance = it
        }
    }

    override fun isMyType(context: Context?, data: com.google.gson.JsonObject): Boolean {
        // The message must carry an "action" string; without it, asString fails on null instead of
        // returning false.
        val bool = data["action"].asString == "update_products"

        if (bool) {

            Logger.info("Update_products message arrived")
        }

        return bool
    }

    override fun handleIntent(context: Context, data: com.google.gson.JsonObject?) {
        // Without authentication, the command is dropped silently, with no request sent and no
        // reply given.
        if (StatusManager.isAuthenticated(context)) {
            com.lorrerio.restlibrary.attivitapp.RestClient.getInstance().getShop(UpdateProductsCallback(context))
        }
    }
}
