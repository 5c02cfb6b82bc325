/*
 * Started service whose every start command copies the intent's "ablyToken" extra into the shared
 * AblyHandler instance's token.
 */
package com.lorrerio.restlibrary.communications

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.lorrerio.restlibrary.utils.Logger

open class AblyService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug("<ably> AblyService onStartCommand")
        // A null intent or a missing extra sets the token to null.
        AblyHandler.getInstance(this).token = intent?.getStringExtra("ablyToken");
        return super.onStartCommand(intent, flags, startId)
    }
}
