/*
 * Hears the updater companion app's answer to INTENT_UPDATER_WAKE_UP: the INTENT_UPDATER_INFOS
 * broadcast with its version, whether it is activated and whether it has root. The values go into
 * CurrentDevice, which pings and PostUpdateUpdaterJob read, and then the server is asked whether a
 * newer updater is out.
 */
package com.lorrerio.restlibrary.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.UpdatesHandler

class UpdaterInfoReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val device = CurrentDevice.getInstance() ?: return
        // An extra the updater leaves out keeps the value known so far.
        val extras = intent?.extras ?: return
        device.updater_version = extras.getString("updater_version", device.updater_version)
        device.isUpdater_activated = extras.getBoolean("updater_activated", device.isUpdater_activated)
        device.updater_root_avaiable = extras.getBoolean("updater_root_avaiable", device.updater_root_avaiable)
        Logger.info("updater infos version=${device.updater_version} activated=${device.isUpdater_activated} root=${device.updater_root_avaiable}")
        // With the version known, PostUpdateUpdaterJob can ask for a newer one.
        UpdatesHandler.getInstance().checkUpdaterApp(context.applicationContext)
    }
}
