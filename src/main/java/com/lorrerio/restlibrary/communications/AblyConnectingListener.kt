/*
 * Told by AblyHandler how the realtime connection goes: connecting, connected, and disconnected
 * (also after a failure).
 */
package com.lorrerio.restlibrary.communications

interface AblyConnectingListener {
    fun onConnecting()
    fun onConnected()
    fun onDisconnected()
}
