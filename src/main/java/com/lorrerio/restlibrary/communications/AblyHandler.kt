/*
 * Keeps one realtime Ably connection per process, attaches to the shop's channel and tracks
 * whether the paired device is present on it. setToken starts connect(). The connection listener
 * subscribes to the shop channel once connected, and the channel listener then enters this device
 * into presence and subscribes to presence events once attached. Incoming "data" messages run
 * through a chain of DataActionHandler checks until one claims them, while "command" messages go
 * to CommandsManager. Presence loss is debounced: disconnections and leave events schedule a
 * delayed runnable on the main-thread Handler that calls presenceLost only if the paired device is
 * still missing, and any new presence cancels it.
 */
package com.lorrerio.restlibrary.communications

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.commands.CommandsManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.Socket.AutoConv
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.NetworkInfos

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ChannelBase
import io.ably.lib.realtime.ChannelState
import io.ably.lib.realtime.ChannelStateListener
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.realtime.ConnectionState
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.rest.Auth
import io.ably.lib.types.AblyException
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.ErrorInfo
import io.ably.lib.types.Message
import io.ably.lib.types.PresenceMessage

import kotlin.jvm.JvmStatic

/** Gestisce la connessione ad Ably, il canale del negozio e la presenza del dispositivo associato.
 *
 * I messaggi ricevuti sul canale del negozio vengono passati al DataActionHandler o al CommandsManager.
 * La variabile PRESENCES_DELAY è il tempo di attesa prima di segnalare la perdita di presenza
 * del dispositivo associato.
 */
class AblyHandler private constructor(private val mContext: Context) {

    /**
     * Receives parsed messages and presence changes. It is set through setDataHandler and
     * dereferenced with !! in the message chain and the loss paths, so it must be set before the
     * channel delivers anything.
     */
    private var mDataHandler: DataActionHandler? = null
    /**
     * Read once at construction. It serves as the Ably clientId and as the presence member, drops
     * messages this id published, and is matched against recipient_id.
     */
    private val mDeviceId: String = CurrentDevice.getInstance().device_id
    /**
     * Main-looper handler, so every delayed retry and presence timer runs on the main thread.
     * close() clears all of them at once with removeCallbacksAndMessages(null).
     */
    private val mHandler: Handler
    // Handles the connection to the Ably service
    internal var ably: AblyRealtime? = null

    // Listener for the shop channel state
    private var mChannelListener: ChannelStateListener? = null
    // Listener for the connection state
    private var mConnectionListener: ConnectionStateListener? = null
    /**
     * Initial token given to ClientOptions. Later tokens come from authCallback and are not
     * written back here.
     */
    private var ablyToken: String? = null
    private var connectListener: AblyConnectingListener? = null
    /**
     * Pending debounced presence-loss check, kept so that a reschedule replaces the earlier check
     * instead of stacking a second one.
     */
    private var delayRunnable: Runnable? = null
    /**
     * Pending recheck after a forced loss. handlenewPresences cancels it when the paired device
     * shows up again.
     */
    private var recheckRunnable: Runnable? = null

    init {
        mHandler = Handler(Looper.getMainLooper())

    }

    /**
     * Returns early while a client is initialized, connecting or connected, so repeated setToken
     * calls never open parallel connections. Otherwise it discards any stale client and builds a
     * new one with a fresh listener.
     */
    private fun connect() {
        try {
            var state: ConnectionState? = null
            if (ably != null)
                state = ably!!.connection.state
            Logger.error("<ably> ably=" + ably + " state=" + state)
            if (ably != null && (ably!!.connection.state == ConnectionState.connecting || ably!!.connection.state == ConnectionState.connected || ably!!.connection.state == ConnectionState.initialized)) {
                Logger.error("<ably> Ably already connected or connecting")
                return
            }
            // close() also nulls channel_shop and cancels timers, so the connected branch below
            // takes the subscribeChannelShop path on the new client.
            if (ably != null) {
                Logger.debug("<ably> Closing stale Ably instance (state=" + ably!!.connection.state + ") before reconnecting")
                close()
            }
            Logger.debug("<ably> AblyHandler connect")
            val options = ClientOptions()

            // The library calls this whenever it needs a token, for example on expiry. It fetches
            // one synchronously from RestClient and binds it to the device id so it matches
            // options.clientId.
            options.authCallback = Auth.TokenCallback { params ->
                Logger.info("<ably> authCallback=" + params.asMap())

                // This local shadows the ablyToken field, so the field keeps the token passed to
                // setToken.
                val ablyToken = RestClient.getInstance().refreshTokenAblySync()
                val details = Auth.TokenDetails()
                details.clientId = mDeviceId
                details.token = ablyToken
                details
            }
            options.clientId = mDeviceId
            Logger.debug("options.clientId=" + options.clientId)

            options.token = ablyToken
            // With echoMessages off, this connection's own publishes are not delivered back to it.
            // The clientId check in onMessage also drops messages sent under this id from other
            // connections.
            options.echoMessages = false
            // A realtime host set for this machine (attivitapp.realtime.host/port/tls) replaces
            // the service's; its stand-in speaks JSON, not MessagePack.
            val realtimeHost = System.getProperty("attivitapp.realtime.host")
            if (!realtimeHost.isNullOrEmpty()) {
                options.realtimeHost = realtimeHost
                options.restHost = realtimeHost
                options.useBinaryProtocol = false
            }
            val realtimePort = System.getProperty("attivitapp.realtime.port")?.toIntOrNull()
            if (realtimePort != null) {
                options.port = realtimePort
                options.tlsPort = realtimePort
            }
            System.getProperty("attivitapp.realtime.tls")?.let { options.tls = it.toBoolean() }

            ably = AblyRealtime(options)

            // State dispatch: connected subscribes or rechecks presence, and disconnected,
            // suspended and failed schedule the debounced loss check. Only failed posts its own
            // reconnect.
            mConnectionListener = ConnectionStateListener { state ->
                Logger.info("<ably> connection state is " + state.current.name)
                when (state.current) {
                    ConnectionState.connected -> {
                        StatusManager.updateIsAblyConnected(true)

                        // On the first connection channel_shop is null, so the channel is
                        // subscribed. On a reconnect that still holds the channel, only the paired
                        // presence is rechecked, and loss is propagated at once if it is absent.
                        if (channel_shop == null) {
                            subscribeChannelShop()
                        } else {
                            if (StatusManager.getCurrentShopData().value != null && channel_shop != null) {
                                Logger.info("onCreate checkPairedPresence after connected")
                                checkPairedPresence(true)
                            }
                        }

                        if (connectListener != null)
                            connectListener!!.onConnected()

                        // Ably is connected but internet is not marked available: recheck it
                        if (StatusManager.isInternetAvailable().value != true)
                            NetworkInfos.getInstance().performManualInternetCheckWithOkHttp()
                    }

                    ConnectionState.initialized -> {
                    }

                    ConnectionState.connecting -> {
                        if (connectListener != null)
                            connectListener!!.onConnecting()
                    }

                    ConnectionState.disconnected -> {
                        StatusManager.updateIsAblyConnected(false)
                        handlePresencesAndDisconnectionDelay(false)
                        if (connectListener != null)
                            connectListener!!.onDisconnected()

                        // A disconnection may mean the network dropped, so a manual check
                        // refreshes StatusManager's internet flag.
                        NetworkInfos.getInstance().performManualInternetCheckWithOkHttp()

                    }

                    ConnectionState.suspended -> {
                        StatusManager.updateIsAblyConnected(false)
                        // Same debounced loss check as disconnected, but no listener callback is
                        // sent.
                        handlePresencesAndDisconnectionDelay(false)
                    }

                    ConnectionState.closing -> {
                        StatusManager.updateIsAblyConnected(false)

                    }

                    ConnectionState.closed -> {
                        StatusManager.updateIsAblyConnected(false)

                    }

                    ConnectionState.failed -> {
                        StatusManager.updateIsAblyConnected(false)
                        handlePresencesAndDisconnectionDelay(false)
                        // Retries on the same client after 10 000 ms unless authentication was
                        // lost. close() removes this callback along with all the others.
                        mHandler.postDelayed({
                            if (!RestClient.isAuthenticationLost()) {
                                ably?.connection?.connect()
                            }
                        }, 10000)
                        if (connectListener != null)
                            connectListener!!.onDisconnected()

                        NetworkInfos.getInstance().performManualInternetCheckWithOkHttp()

                    }
                }
            }
            // The listener is attached after construction. close() detaches it by reference, which
            // is why the reference is kept in mConnectionListener.
            ably!!.connection.on(mConnectionListener)
        } catch (e: AblyException) {
            // Construction failures are only printed. ably then stays at whatever it was before,
            // and isConnected reports false.
            e.printStackTrace()
        }

    }

    /**
     * disconnect from Ably and detach from the shop channel
     */
    fun close() {
        Log.v("LORRERIO", "ably close called")

        // Cancels every pending runnable, including delayed reconnects, presence checks and
        // setPresence retries, so none of them runs against the torn-down client.
        mHandler.removeCallbacksAndMessages(null)
        delayRunnable = null
        recheckRunnable = null

        // The channel listener and message subscriptions are removed first, so the old channel
        // delivers nothing more to this instance.
        if (channel_shop != null) {
            channel_shop!!.off(mChannelListener)
            channel_shop!!.unsubscribe()
            channel_shop = null
        }

        if (ably != null) {

            // The listener is detached before close(), so the closing and closed states never
            // reach it. StatusManager is therefore updated directly at the end.
            ably!!.connection.off(mConnectionListener)
            ably!!.close()
            ably = null
        }
        mChannelListener = null
        mConnectionListener = null
        StatusManager.updateIsAblyConnected(false)

    }

    /**
     * subscribe to a channel_shop to receive message for the current device
     * if the client_id's the same as the current device the message is ignored,
     * to prevent self receiving
     */
    fun subscribeChannelShop() {
        // The channel name is this id from StatusManager.
        val id = StatusManager.getId(mContext)
        // An attached or attaching channel is kept as is. A channel in any other state (detached,
        // suspended, failed) is fetched again by name and resubscribed.
        if (channel_shop != null) {
            if (channel_shop!!.state == ChannelState.attached)
                return
            if (channel_shop!!.state == ChannelState.attaching)
                return
        }

        // Requires a live ably client. This is reached from the connected listener and from
        // setPresence.
        if (channel_shop != null && mChannelListener != null)
            channel_shop!!.off(mChannelListener)
        channel_shop = ably!!.channels.get(id)

        try {
            Logger.debug("<ably> New unsubscribe and subscribe channel_shop=$channel_shop")
            // Unsubscribing first keeps a resubscribe on the same channel from stacking a
            // duplicate message listener.
            channel_shop!!.unsubscribe()
            channel_shop!!.subscribe(object : ChannelBase.MessageListener {
                override fun onMessage(message: Message) {
                    Logger.info("<ably> Received in shop channel clientId=" + message.clientId + " message name=`" + message.name + "` with data: " + message.data)
                    Logger.info("LORRERIO", "message.clientId=" + message.clientId)

                    if (message.clientId != null)
                        if (message.clientId == mDeviceId)
                            return
                    // Only payloads starting with "{" or "[" are parsed, and anything else leaves
                    // jsonObject empty. For example, the text "ping" from the paired device gives
                    // an empty object with no recipient_id, so isForMeOrPaired accepts it and it
                    // enters the data chain.
                    val messageS = message.data.toString()
                    Logger.info("LORRERIO", "messageS=$messageS")

                    val parser = JsonParser()
                    var jsonElement: JsonElement

                    var jsonObject : JsonObject = JsonObject()
                    var jsonArray :JsonArray = JsonArray()
                    if (messageS.startsWith("{")) {
                        jsonElement = parser.parse(messageS)
                        jsonObject = jsonElement as JsonObject
                    }
                    // A top-level array leaves jsonObject empty, and the chain below reads only
                    // jsonObject.
                    if (messageS.startsWith("[")) {
                        jsonElement = parser.parse(messageS)
                        jsonArray = jsonElement as JsonArray
                    }

                    Logger.info("message.name=" + message.name)
                    Logger.info("sForMe(jsonObject)=" + isForMe(jsonObject))
                    Logger.info("isForMeOrPaired(jsonObject)=" + isForMeOrPaired(message.clientId, jsonObject))

                    // Data is accepted when addressed to this device, when addressed to the paired
                    // device, or when unaddressed and sent with no clientId or by the paired
                    // device.
                    if (message.name == "data" && (isForMe(jsonObject) || isForMeOrPaired(message.clientId, jsonObject))) {
                        // the first handler that recognizes the message stops the chain
                        val isPayFirst = mDataHandler!!.isPayFirstPending(jsonObject)
                        if (isPayFirst != null)
                            return

                        var isSentDataMode = mDataHandler!!.isUserIdentifiedAck(jsonObject)
                        if (isSentDataMode)
                            return

                        isSentDataMode = mDataHandler!!.isUserIdentifiedAckRequest(jsonObject)
                        if (isSentDataMode)
                            return

                        // An AutoConv result stops the chain only when its isAutoconv flag is set.
                        val autoconv: AutoConv? = mDataHandler!!.isAutoconv(jsonObject)
                        if (autoconv!=null && autoconv!!.isAutoconv)
                            return

                        var isClosetr = mDataHandler!!.isCloseTransaction(jsonObject)
                        if (isClosetr != null)
                            return

                        isSentDataMode = mDataHandler!!.isUser(jsonObject, null)
                        if (isSentDataMode)
                            return

                        if (mDataHandler!!.isRightRedeemed(jsonObject) != null)
                            return

                        if (mDataHandler!!.isPrize(jsonObject) != null)
                            return

                        // A non-null false lets the chain continue.
                        val isPowerError = mDataHandler!!.isPowerError(jsonObject)
                        if (isPowerError != null && isPowerError)
                            return

                        if (mDataHandler!!.isReplacePass(jsonObject) != null)
                            return

                        isClosetr = mDataHandler!!.isCloseTransaction(jsonObject)
                        if (isClosetr != null)
                            return

                        isSentDataMode = mDataHandler!!.isCoins(jsonObject)
                        if (isSentDataMode)
                            return

                        if (mDataHandler!!.isPromo(jsonObject) != null)
                            return

                        if (mDataHandler!!.isPrizeDeleted(jsonObject) != null)
                            return

                        if (mDataHandler!!.isReceipt(jsonObject) != null)
                            return

                        if (mDataHandler!!.isRchReceiptEvent(jsonObject) != null)
                            return

                        if (mDataHandler!!.isError(jsonObject) != null)
                            return

                        isSentDataMode = mDataHandler!!.isUserReceived(jsonObject)
                        if (isSentDataMode)
                            return

                        if (mDataHandler!!.isSubscriptionProduct(jsonObject) != null)
                            return

                        if (mDataHandler!!.isSubscriptionProductPost(jsonObject) != null)
                            return

                        if (mDataHandler!!.isWalletPost(jsonObject) != null)
                            return

                        if (mDataHandler!!.isWalletUser(jsonObject) != null)
                            return

                        if (mDataHandler!!.isWalletGiftcardPost(jsonObject) != null)
                            return

                        if (mDataHandler!!.isGiftcardPass(jsonObject) != null)
                            return

                        // Last in the chain, and its result is ignored.
                        mDataHandler!!.isUpgradeCommand(jsonObject)


                    } else if (message.name == "command") {
                        // Commands need an explicit recipient_id equal to this device. There is no
                        // paired or unaddressed fallback here.
                        if (isForMe(jsonObject)) {
                            CommandsManager.getInstance().handleData(mContext, jsonObject)
                        }
                    }
                }
            })
        } catch (e: AblyException) {
            e.printStackTrace()
        }
        // On attach, this device enters presence and presence events are subscribed. On
        // suspension, the loss check runs with zero delay instead of the 60 s debounce.
        mChannelListener = ChannelStateListener { state ->
            Logger.info("<ably> Channel shop state changed to " + state.current.name)
            if (state.reason != null)
                Logger.info(state.reason.toString())

            if (state.current == ChannelState.attached) {
                setPresence(mDeviceId)
                subPresence()
            } else if (state.current == ChannelState.suspended) {
                handlePresencesAndDisconnectionDelay(true)
            }
        }

        channel_shop!!.on(mChannelListener)
        // An attach that ended before the listener was added (subscribe starts it) is not replayed.
        if (channel_shop!!.state == ChannelState.attached) {
            setPresence(mDeviceId)
            subPresence()
        }
    }

    /**
     * publish data as a "data" message on the shop channel
     */
    fun publish(data: String) {
        // Does nothing without a channel. The message carries this device id as clientId so
        // receivers can compare it with their pairedDevice, and both completion outcomes are
        // ignored.
        if (channel_shop != null) {
            try {
                val message = Message("data", data, mDeviceId)
                channel_shop!!.publish(message, object : CompletionListener {
                    override fun onSuccess() {
                    }

                    override fun onError(reason: ErrorInfo) {
                    }
                })
            } catch (e: AblyException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * set the device presence on the shop channel and then check if the paired device is online
     */
    fun setPresence(device: String) {
        try {
            Logger.info("<ably> Trying to setPresence of $device")
            // When attached, it enters presence and checks the paired presence 5 s later. A
            // channel that is not attaching, with shop data known, is resubscribed, and its attach
            // listener calls back here. A null channel triggers a client reconnect. Any other case
            // only logs.
            if (channel_shop != null && channel_shop!!.state == ChannelState.attached) {
                channel_shop!!.presence.enterClient(device, null, object : CompletionListener {
                    override fun onSuccess() {
                        Logger.info("<ably> Shop presence added")
                        mHandler.postDelayed({ checkPairedPresence(true) }, 5000)
                    }

                    override fun onError(reason: ErrorInfo) {
                        Logger.info("<ably> Shop presence error=$reason")
                    }
                })
            } else if (channel_shop != null && channel_shop!!.state != ChannelState.attaching && StatusManager.getCurrentShopData().value != null) {
                Logger.info("<ably> Cannot setPresence, channel not attached, attaching it")
                subscribeChannelShop()
            } else if (channel_shop == null) {
                Logger.info("<ably> Cannot setPresence, channel null, reconnect to ably")
                // Calls ably.close() rather than close(), so the connection listener stays
                // registered and subscribes the channel when the reconnect reaches connected.
                ably!!.close()
                mHandler.postDelayed({ ably!!.connection.connect() }, 5000)
            } else {
                Logger.info("<ably> Cannot setPresence, unknown status")
            }
        } catch (e: AblyException) {
            e.printStackTrace()
            // Retries the whole decision after 5 s.
            mHandler.postDelayed({ setPresence(device) }, 5000)

        }

    }

    /**
     * Replaces earlier presence listeners on the channel. Present, enter or update from the paired
     * device triggers a presence check. Leave from the paired device schedules the debounced loss
     * check, and leave from this device makes it enter again.
     */
    fun subPresence() {
        try {
            channel_shop!!.presence.unsubscribe()
            channel_shop!!.presence.subscribe { message ->
                Logger.info("<ably> New shop presence message=$message")
                if (message.action == PresenceMessage.Action.present || message.action == PresenceMessage.Action.enter || message.action == PresenceMessage.Action.update) {
                    // Expects the current shop data to be set whenever presence events arrive.
                    if (message.clientId == StatusManager.getCurrentShopData().value!!.pairedDevice) {
                        checkPairedPresence(true)
                    }
                }

                if (message.action == PresenceMessage.Action.leave) {
                    if (message.clientId == StatusManager.getCurrentShopData().value!!.pairedDevice) {
                        handlePresencesAndDisconnectionDelay(false)
                    } else if (message.clientId == mDeviceId) {
                        setPresence(mDeviceId)
                    }
                }
            }
        } catch (e: AblyException) {
            e.printStackTrace()
        }

    }

    /**
     * check if the paired device is present on the shop channel
     * if it's not present, presenceLost is propagated when requested
     *
     * @return true if the paired device is present or no check is needed
     */
    fun checkPairedPresence(propagatePresence: Boolean): Boolean {
        // Without shop data it returns false and has no side effects.
        val device = StatusManager.getCurrentShopData().value ?: return false

        // A standalone device always counts as present and clears any pending loss.
        if (device.isStandaloneDevice) {
            handlenewPresences()
            return true
        }

        val pairedDevice = device.pairedDevice
        // With no paired id, a smartphone counts as present. Other device types fall through to
        // isDevicePresence, which returns false for null.
        if (pairedDevice == null || pairedDevice.isEmpty())
            if (CurrentDevice.getInstance().device_type == "smartphone")
                return true

        // Example: with pairedDevice "B" in the presence set, this calls handlenewPresences and
        // returns true. If "B" is absent and isPaired is true or null, presenceLost fires when
        // propagatePresence is set. If isPaired is already false, presenceLost is not repeated.
        val presence = isDevicePresence(pairedDevice)
        if (presence) {
            handlenewPresences()
            return presence

        } else {
            if (StatusManager.isPaired().value != false)
                if (propagatePresence)
                    mDataHandler!!.presenceLost()
        }
        return presence
    }

    fun isDevicePresence(device_id: String?): Boolean {
        if (device_id == null) return false
        try {
            if (channel_shop != null) {
                // Passing false reads the locally known presence set without waiting for a sync.
                // It returns false when there is no channel or the read throws.
                val presences = channel_shop!!.presence.get(false)
                for (pm in presences) {
                    if (pm.clientId == device_id)
                        return true
                }
            }
        } catch (e: AblyException) {
            e.printStackTrace()
        }

        return false
    }

    fun setDataHandler(dataHandler: DataActionHandler) {
        mDataHandler = dataHandler
    }

    private fun isForMe(jsonObject: JsonObject): Boolean {
        val my_device_id = mDeviceId
        // True only when recipient_id exists and equals this device id.
        return !(!jsonObject.has("recipient_id") || jsonObject.get("recipient_id").asString != my_device_id)
    }

    private fun isForMeOrPaired(client_id: String?, jsonObject: JsonObject): Boolean {
        val my_device_id = mDeviceId
        val pairedDevice = StatusManager.getCurrentShopData().value!!.pairedDevice
        // can_accept is true for a null sender or the paired device. For example, with paired "B",
        // an unaddressed message from "C" is rejected, while one addressed to "B" is accepted from
        // any sender.
        val can_accept = client_id == null || client_id == pairedDevice

        // without a recipient, accept only messages with no sender or from the paired device
        val recipient_id = !jsonObject.has("recipient_id") && can_accept
        return jsonObject.has("recipient_id") && (jsonObject.get("recipient_id").asString == my_device_id || jsonObject.get("recipient_id").asString == pairedDevice) || recipient_id
    }

    /**
     * Debounce. Each call replaces the pending check, which runs after PRESENCES_DELAY, or at once
     * when now is true. For example, disconnected at t=0 and reconnected at 20 s with the paired
     * device present: checkPairedPresence calls handlenewPresences, which cancels the check, so
     * presenceLost never fires.
     */
    private fun handlePresencesAndDisconnectionDelay(now: Boolean?) {
        if (delayRunnable != null)
            mHandler.removeCallbacks(delayRunnable!!)

        delayRunnable = Runnable {
            val lastPresence = StatusManager.isPaired().value
            Logger.info("<ably> handlePresencesAndDisconnectionDelay lastPresence=$lastPresence")

            val shopData: CurrentShop? = StatusManager.getCurrentShopData().value
            if (shopData != null && shopData.isStandaloneDevice) {
                return@Runnable
            }

            if (lastPresence == true) {
                // Loss is propagated if the connection is down, the channel is not attached, or
                // the paired device is absent. Passing false keeps checkPairedPresence from
                // calling presenceLost itself, so it is reported once.
                if (ably!!.connection.state != ConnectionState.connected || !(channel_shop!!.state == ChannelState.attached && checkPairedPresence(false))) {
                    Logger.info("<ably> propagate presenceLost for real after delay")
                    mDataHandler!!.presenceLost()
                }
            }
        }
        Logger.info("<ably> presenceLost postDelayed, PRESENCES_DELAY=$PRESENCES_DELAY")
        mHandler.postDelayed(delayRunnable!!, if (now == true) 0 else PRESENCES_DELAY)
    }

    /**
     * Force the presenceLost flow right now when the paired device stopped answering,
     * without checking the presence reported by Ably.
     *
     * Does nothing for standalone devices.
     */
    fun forcePairedDevicePresenceLost() {
        // Cancels the debounced check so presenceLost is not reported a second time by it.
        if (delayRunnable != null)
            mHandler.removeCallbacks(delayRunnable!!)

        val shopData: CurrentShop? = StatusManager.getCurrentShopData().value
        if (shopData != null && shopData.isStandaloneDevice) {
            return
        }
        // Fires only when currently paired, so repeated calls after the loss do nothing until a
        // new presence arrives.
        if (StatusManager.isPaired().value == true) {
            Logger.error("<ably> forcing presenceLost after paired device became unresponsive")
            mDataHandler?.presenceLost()
            // If no new presence arrives within PRESENCES_DELAY, recheck the presence
            // status against what Ably reports.
            scheduleForcedLossRecheck()
        }
    }

    /**
     * After a forced 'presenceLost', revalidate the real Ably presence status once
     * PRESENCES_DELAY has elapsed.
     */
    private fun scheduleForcedLossRecheck() {
        if (recheckRunnable != null) {
            mHandler.removeCallbacks(recheckRunnable!!)
        }
        recheckRunnable = Runnable {
            Logger.info("<ably> rechecking presence after forced loss, PRESENCES_DELAY=$PRESENCES_DELAY")
            // If the paired device is back, handlenewPresences reports newPresence unless the
            // paired state is already true. If it is still absent, loss is propagated again unless
            // the paired state is false.
            checkPairedPresence(true)
        }
        mHandler.postDelayed(recheckRunnable!!, PRESENCES_DELAY)
    }

    fun handlenewPresences() {
        // Cancels both pending loss timers so a returned device is not reported lost afterwards.
        if (delayRunnable != null) mHandler.removeCallbacks(delayRunnable!!)

        if (recheckRunnable != null) {
            mHandler.removeCallbacks(recheckRunnable!!)
            recheckRunnable = null
        }

        val lastPresence = StatusManager.isPaired().value

        Log.v("LORRERIO", "ably handlenewPresences lastPresence=$lastPresence")

        // Fires only when the last state was not true, so repeated present or enter events produce
        // a single newPresence.
        if (lastPresence != true) {
            Logger.info("<ably> propagate newPresence")
            if (mDataHandler != null) {
                Log.v("LORRERIO", "mDataHandler.newPresence();")
                mDataHandler!!.newPresence()
            }
        }
    }

    /**
     * Entry point for connecting. If a client is already initialized, connecting or connected, the
     * token is only stored, and it is used on the next connect() that builds a client.
     */
    var token: String?
        get() = ablyToken
        set(token) {
            this.ablyToken = token
            connect()
        }

    /**
     * True only while a client exists and reports connected, not while connecting.
     */
    val isConnected: Boolean
        get() {
            if (ably != null) {
                if (ably!!.connection.state == ConnectionState.connected)
                    return true
            }
            return false
        }

    companion object {
        /**
         * 60 000 ms, the wait before a disconnection or leave becomes a reported loss.
         */
        private val PRESENCES_DELAY = (60 * 1000).toLong()

        private var instance: AblyHandler? = null
        /**
         * Held in the companion beside the single instance. Only close() clears it, and reconnect
         * logic relies on that.
         */
        private var channel_shop: Channel? = null

        @JvmStatic
        fun getInstance(context: Context): AblyHandler {
            Logger.debug("<ably> AblyHandler getInstance instance=" + instance)
            if (instance == null) {
                instance = AblyHandler(context)
            }
            return instance!!
        }
    }
}
