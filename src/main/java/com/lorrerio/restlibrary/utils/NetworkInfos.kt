/*
 * Tracks whether the device has a network and validated internet, plus the current Wi-Fi name and
 * signal level, from ConnectivityManager callbacks. The constructor marks everything lost when no
 * active network exists, then registers one request for internet-capable networks. That request's
 * callbacks go into mOnLost, mOnAvailable and mOnCapabilitiesChanged, and the last two both end in
 * processCapabilities. processCapabilities sets the availability flags, whose setters publish to
 * StatusManager and DeviceEvents, and resolves a network name. updateNetworkName persists that
 * name in shared preferences and posts a wifi_changed event when it changes. A single instance
 * lives in the companion and must be created by init before any getInstance call.
 */
package com.lorrerio.restlibrary.utils

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.events.DeviceEvents
import com.lorrerio.restlibrary.events.NetworkNames
import com.lorrerio.restlibrary.model.event.Event

import java.io.IOException

import kotlin.jvm.JvmStatic

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NetworkInfos(var mContext: Application) {

    /**
     * Labels put into wifiName when no real SSID is available. NOT_CONNECTED, UNKNOWN and
     * PERMISSION_MISSING are filtered out by updateNetworkName and never persisted, while CELLULAR
     * and ETHERNET are stored and compared like SSIDs.
     */
    object WifiNames {
        const val UNKNOWN: String = "Wi-Fi Sconosciuta"
        const val NOT_CONNECTED: String = "Non Connesso"
        const val CELLULAR: String = "Conessione Cellulare"
        const val ETHERNET: String = "Conessione Ethernet"
        const val PERMISSION_MISSING: String = "Permesso Posizione Mancante"
    }

    companion object {
        private var instance: NetworkInfos? = null

        /**
         * Replaces any existing instance; each call builds a new object whose init block registers
         * its own network request.
         */
        @JvmStatic
        fun init(context: Application) {
            instance = NetworkInfos(context)
        }

        /**
         * Throws until init has run at least once.
         */
        @JvmStatic
        fun getInstance(): NetworkInfos {
            if (instance == null) {
                throw Exception("Rest client not initialized")
            }
            return instance!!
        }
    }

    private val mHandler = Handler(Looper.getMainLooper())
    private val connectivityManager =
        mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiMgr = mContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Signal level from 0 to 4, from calculateSignalLevel with 5 levels; it is also 0 when no RSSI
     * could be read.
     */
    @Volatile
    var wifiStrength = 0
        private set

    /**
     * The setter is synchronized because network callbacks and the manual check write from other
     * threads. It fires DeviceEvents.network on every assignment, even when the value does not
     * change.
     */
    @Volatile
    var networkAvailable = true
        @Synchronized
        private set(availableNetwork) {
            field = availableNetwork
            DeviceEvents.network(mContext, availableNetwork)
        }

    /**
     * Logs only on a change, but pushes the value to StatusManager and DeviceEvents on every
     * assignment.
     */
    @Volatile
    var internetAvailable = true
        @Synchronized
        private set(availableInternet) {
            if (field != availableInternet) {
                Logger.info("NETWORK", "Internet available: " + availableInternet)
            }
            field = availableInternet
            StatusManager.updateIsInternetAvailable(field)
            DeviceEvents.internet(mContext, availableInternet)
        }

    @Volatile
    var wifiName: String = WifiNames.NOT_CONNECTED
        private set

    /**
     * Runs after the fields above are initialized, which the setters called by mOnLost rely on.
     * Before M no initial check is made, so both flags keep their default true until a callback
     * arrives.
     */
    init {
        // check subito se la rete è disponibile almeno
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager.getActiveNetwork() == null) {
                mOnLost()
            }
        }
        // Il costruttore con i flag esiste solo da Android S in poi
        val networkCallback: ConnectivityManager.NetworkCallback =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                object : ConnectivityManager.NetworkCallback(
                    ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO
                ) {
                    override fun onLost(network: Network) {
                        super.onLost(network)
                        mOnLost()
                    }

                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        mOnAvailable(network)
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        super.onCapabilitiesChanged(network, networkCapabilities)
                        mOnCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            } else {
                object : ConnectivityManager.NetworkCallback() {
                    override fun onLost(network: Network) {
                        super.onLost(network)
                        mOnLost()
                    }

                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        mOnAvailable(network)
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        super.onCapabilitiesChanged(network, networkCapabilities)
                        mOnCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            }
        // Only networks with NET_CAPABILITY_INTERNET reach the callback built above.
        connectivityManager.requestNetwork(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), networkCallback
        )
    }

    /**
     * Clears both flags; wifiName and wifiStrength keep their last values.
     */
    private fun mOnLost() {
        Logger.info("NETWORK", "onLost")
        networkAvailable = false
        internetAvailable = false
    }

    /**
     * Marks the network present at once, then reuses processCapabilities if the capabilities can
     * still be read; a null result leaves internetAvailable untouched.
     */
    private fun mOnAvailable(network: Network) {
        Logger.info("NETWORK", "onAvailable")
        networkAvailable = true
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        if (networkCapabilities != null) {
            processCapabilities(network, networkCapabilities)
        }
    }

    private fun mOnCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        Logger.info(
            "NETWORK",
            "onCapabilitiesChanged networkCapabilities=" + networkCapabilities
        )
        processCapabilities(network, networkCapabilities)
    }

    /**
     * On M and later internet counts only if the network is also VALIDATED, so a captive-portal
     * Wi-Fi with INTERNET but no VALIDATED gives false; before M, INTERNET alone is enough. A
     * transport other than Wi-Fi, cellular or ethernet leaves networkAvailable and the name
     * unchanged.
     */
    private fun processCapabilities(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        Logger.info("NETWORK", "processCapabilities")
        internetAvailable =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) else networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )

        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkAvailable = true
            fetchWifiDetails(networkCapabilities)
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            networkAvailable = true
            updateNetworkName(WifiNames.CELLULAR)
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            networkAvailable = true
            updateNetworkName(WifiNames.ETHERNET)
        }
    }

    /**
     * Acts only below N; from N on it does nothing and VALIDATED is taken as is. The callbacks run
     * on an OkHttp thread and go through the synchronized setter: an IOException or a non-2xx
     * response gives false, and a 2xx response gives true.
     */
    fun performManualInternetCheckWithOkHttp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Logger.info(
                "NETWORK",
                "Android " + Build.VERSION.SDK_INT + ": NET_CAPABILITY_VALIDATED is true, but is not trustable with this android version. Start manual check"
            )
            RestClient.getInstance()
                .checkInternet(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        onFail()
                    }

                    private fun onFail() {
                        Logger.info("NETWORK", "Manual check failed")
                        internetAvailable = false
                    }

                    override fun onResponse(
                        call: Call,
                        response: Response
                    ) {
                        response.close()
                        if (!response.isSuccessful) {
                            onFail()
                            return
                        }
                        Logger.info("NETWORK", "Manual check success")
                        internetAvailable = true
                    }
                })
        }
    }

    /**
     * Re-reads details for the active network on demand, on M and later only; it calls
     * fetchWifiDetails even when the active network is not Wi-Fi.
     */
    fun forceFetchWifiDetails() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val networkCapabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities != null) {
                    fetchWifiDetails(networkCapabilities)
                }
            }
        }
    }

    /**
     * Starts from the current wifiName, so a failed read keeps the last known name; Int.MIN_VALUE
     * marks that no RSSI was obtained.
     */
    @Synchronized
    private fun fetchWifiDetails(networkCapabilities: NetworkCapabilities) {
        var name: String = this.wifiName

        var rssi = Int.MIN_VALUE

        var realName = name
        // On Q and later only a WifiInfo in transportInfo is read; any other transport info keeps
        // the old name and yields strength 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val transportInfo = networkCapabilities.transportInfo
            if (transportInfo is WifiInfo) {
                // Without fine location permission the SSID is not read and PERMISSION_MISSING is
                // used, though the RSSI is still taken.
                if (ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val ssid = transportInfo.getSSID()
                    // Surrounding quotes are stripped, so "\"Lab\"" becomes Lab. An unknown SSID
                    // turns NOT_CONNECTED into UNKNOWN but otherwise keeps the previous name.
                    if (ssid != null && ssid != WifiManager.UNKNOWN_SSID && !ssid.equals(
                            WifiManager.UNKNOWN_SSID,
                            ignoreCase = true
                        )
                    ) {
                        realName = ssid.replace("\"", "")
                    } else if (name == WifiNames.NOT_CONNECTED) {
                        realName = WifiNames.UNKNOWN
                    }
                } else {
                    realName = WifiNames.PERMISSION_MISSING
                }
                Logger.info("Modern wifiName=$realName, RSSI=" + transportInfo.getRssi())
                rssi = transportInfo.getRssi()
                name = realName
            }
        } else {
            // Before Q the deprecated connectionInfo is used. A networkId of -1 leaves the name
            // and the RSSI sentinel unchanged, so the strength becomes 0.
            @Suppress("DEPRECATION")
            val wifiInfo: WifiInfo? = wifiMgr.connectionInfo
            if (wifiInfo != null && wifiInfo.networkId != -1) {
                val ssid = wifiInfo.ssid
                realName = if (ssid != null && ssid != WifiManager.UNKNOWN_SSID && !ssid.equals(
                        WifiManager.UNKNOWN_SSID,
                        ignoreCase = true
                    )
                ) {
                    ssid.replace("\"", "")
                } else {
                    WifiNames.UNKNOWN
                }
                name = realName
                rssi = wifiInfo.rssi
            }
            Logger.info("Legacy wifiName=" + name + ", wifiInfoLegacy.rssi=" + wifiInfo?.rssi)
        }
        // For example, an RSSI of -50 maps to level 4 of 0..4, and the sentinel maps to 0.
        if (rssi != Int.MIN_VALUE) {
            wifiStrength = WifiManager.calculateSignalLevel(rssi, 5)
        } else {
            wifiStrength = 0
        }
        updateNetworkName(name)
    }

    /**
     * Lo stato del Wi-Fi non viene controllato: restituisce sempre false.
     */
    fun shouldEnabledWifi(): Boolean {
        return false
    }

    /**
     * Always updates wifiName, but only real names reach preferences and events.
     */
    @Synchronized
    private fun updateNetworkName(name: String) {
        wifiName = name
        if (name == WifiNames.NOT_CONNECTED || name == WifiNames.UNKNOWN || name == WifiNames.PERMISSION_MISSING) {
            // Ignora.
            return
        }
        val prefs = mContext.getSharedPreferences("wifiName", Context.MODE_PRIVATE)
        val oldName = prefs.getString("wifiName", null)
        // The event is posted before the new name is saved, and when nothing was stored yet the
        // old name is reported as Sconosciuto.
        if (NetworkNames.sameNetwork(oldName, name)) {
            return
        }
        sendWifiChangedEvent(oldName ?: "Sconosciuto", name)
        val editor = prefs.edit()
        editor.putString("wifiName", name)
        editor.apply()
    }

    /**
     * Posts a wifi_changed Event through RestClient, with the old and new names placed directly
     * into a single-quoted, JSON-like payload.
     */
    private fun sendWifiChangedEvent(oldName: String, wifiName: String) {
        RestClient.getInstance().postEvent(
            Event(
                mContext,
                "wifi_changed",
                "{'oldWifiName': '$oldName', 'wifiName':'$wifiName'}"
            )
        )
        Logger.info("WiFi changed event: old='" + oldName + "', new='" + wifiName + "'")
    }
}
