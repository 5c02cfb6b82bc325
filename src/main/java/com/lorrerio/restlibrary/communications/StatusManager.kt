/*
 * Holds app-wide device and shop status as state flows, each starting at null until first set. Its
 * update methods keep related flags consistent. Setting the current shop drives the shop-ready,
 * paired and floating-window flags, and becoming ready re-applies the NFC flag against the shop's
 * without_nfc setting. Token, id and cover lookups prefer the in-memory shop and fall back to
 * default shared preferences, so they work before a shop is loaded.
 */
package com.lorrerio.restlibrary.communications

import android.content.Context
import androidx.preference.PreferenceManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.utils.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object StatusManager {
    private val _currentShopData = ReferenceStateFlow<CurrentShop?>(null)
    val currentShopData: StateFlow<CurrentShop?> = _currentShopData

    private val _isShopReady = MutableStateFlow<Boolean?>(null)
    val isShopReady: StateFlow<Boolean?> = _isShopReady

    private val _isInternetAvailable = MutableStateFlow<Boolean?>(null)
    val isInternetAvailable: StateFlow<Boolean?> = _isInternetAvailable

    private val _isPreviousAuthenticated = MutableStateFlow<Boolean?>(null)
    val isPreviousAuthenticated: StateFlow<Boolean?> = _isPreviousAuthenticated

    private val _isOnboardingFinished = MutableStateFlow<Boolean?>(null)
    val isOnboardingFinished: StateFlow<Boolean?> = _isOnboardingFinished

    private val _isPaired = MutableStateFlow<Boolean?>(null)
    val isPaired: StateFlow<Boolean?> = _isPaired

    private val _isAblyConnected = MutableStateFlow<Boolean?>(null)
    val isAblyConnected: StateFlow<Boolean?> = _isAblyConnected

    private val _isNfc = MutableStateFlow<Boolean?>(null)
    val isNfc: StateFlow<Boolean?> = _isNfc

    private val _isFloatingWindows = MutableStateFlow<Boolean?>(null)
    val isFloatingWindows: StateFlow<Boolean?> = _isFloatingWindows

    // Callers also read the flows Java-style, as getCurrentShopData() or isPaired()
    @JvmName("currentShopDataFlow") fun getCurrentShopData() = currentShopData
    @JvmName("isShopReadyFlow") fun isShopReady() = isShopReady
    @JvmName("isInternetAvailableFlow") fun isInternetAvailable() = isInternetAvailable
    @JvmName("isOnboardingFinishedFlow") fun isOnboardingFinished() = isOnboardingFinished
    @JvmName("isPairedFlow") fun isPaired() = isPaired
    @JvmName("isAblyConnectedFlow") fun isAblyConnected() = isAblyConnected
    @JvmName("isNfcFlow") fun isNfc() = isNfc
    @JvmName("isFloatingWindowsFlow") fun isFloatingWindows() = isFloatingWindows

    /**
     * A null shop marks the shop as not ready and unpaired. Otherwise the device entry whose
     * device_id matches the current device copies its is_floating_windows flag, with null read as
     * false, but only once onboarding has finished.
     */
    fun updateCurrentShop(newShop: CurrentShop?) {
        _currentShopData.set(newShop)
        if (newShop == null) {
            updateIsShopReady(false)
            updateIsPaired(false)
        } else {
            for (d in newShop.devices) {
                if (d.device_id == CurrentDevice.instance.device_id && isOnboardingFinished.value == true) {
                    updateIsFloatingWindows(d.is_floating_windows == true)
                }
            }
        }
    }
    fun updateIsPaired(isPaired: Boolean) {
        _isPaired.value=isPaired
    }

    fun updateIsShopReady(isShopReady: Boolean) {
        // Acts only on a change. On the switch to ready it re-runs updateIsNfc with the current
        // value, so a shop with without_nfc set turns NFC off: isNfc true becomes false.
        if (_isShopReady.value!=isShopReady){
            _isShopReady.value=isShopReady
            if (isShopReady){
                updateIsNfc(isNfc.value==true)
            }
        }

    }

    fun updateIsInternetAvailable(isInternetAvailable: Boolean) {
        _isInternetAvailable.value=isInternetAvailable
    }
    fun updateIsAblyConnected(isAblyConnected: Boolean) {
        _isAblyConnected.value=isAblyConnected
    }

    fun updateIsOnboardingFinished(isOnboardingFinished: Boolean) {
        _isOnboardingFinished.value=isOnboardingFinished
    }

    fun updateIsNfc(isNfc: Boolean) {
        // A shop with without_nfc true forces false whatever is passed; with no shop loaded the
        // passed value is kept.
        _isNfc.value = if (_currentShopData.value?.without_nfc ==true) false else isNfc
    }

    fun updateIsFloatingWindows(isFloatingWindows: Boolean) {
        // The change check limits the log line to real transitions.
        if (_isFloatingWindows.value!=isFloatingWindows){
            Logger.info("StatusManager updateIsFloatingWindows ${isFloatingWindows}")
            _isFloatingWindows.value=isFloatingWindows
        }
    }

    @JvmStatic
    fun isAuthenticated(context: Context): Boolean {
        // Also records the result in isPreviousAuthenticated, so every call updates that flow.
        val retval= getToken(context).isNotEmpty()
        _isPreviousAuthenticated.value=retval
        return retval
    }
    @JvmStatic
    fun getToken(context: Context): String {
        val inMemoryToken = _currentShopData.value?.token
        return if (!inMemoryToken.isNullOrEmpty()) {
            inMemoryToken
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).getString("token", "")!!
        }

    }
    @JvmStatic
    fun getId(context: Context): String {
        val currentShop = _currentShopData.value
        val inMemoryToken = currentShop?.token
        return if (!inMemoryToken.isNullOrEmpty()) {
            // The shop id is used only when the shop also has a non-empty token, so the id and the
            // token come from the same source.
            currentShop!!.id
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).getString("id", "")!!
        }
    }
    @JvmStatic
    fun getCurrentCovers(context: Context): Array<String?> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored count sets the array size: a count of 2 reads keys covers0 and covers1, and a
        // missing key leaves its slot null.
        val covers = arrayOfNulls<String>(sharedPreferences.getInt("coversLenght",0))
        for (i in covers.indices) {
            covers[i] = sharedPreferences.getString("covers$i", covers[i])
        }
        return covers

    }

}
