/*
 * Holds onboarding state shared by the wizard screens and callbacks. Each value is exposed as a
 * read-only StateFlow over a private MutableStateFlow that only the setters write. Callbacks
 * toggle progress, store the logged-in user and move currentStep, which screens observe.
 */
package com.lorrerio.restlibrary.onboarding

import androidx.lifecycle.ViewModel
import com.lorrerio.restlibrary.model.FixedShop
import com.lorrerio.restlibrary.model.LoginUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared ViewModel for the onboarding wizard flow.
 */
class OnboardingViewModel : ViewModel() {
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email

    private val _showProgress = MutableStateFlow(false)
    val showProgress: StateFlow<Boolean> = _showProgress

    private val _loginUser = MutableStateFlow<LoginUser?>(null)
    val loginUser: StateFlow<LoginUser?> = _loginUser

    private val _selectedShop = MutableStateFlow<FixedShop?>(null)
    val selectedShop: StateFlow<FixedShop?> = _selectedShop

    /**
     * This is a plain field rather than a flow, so its changes are not observed; readers must call
     * getPairingRequestKey.
     */
    private var pairingRequestKey: String? = null

    /** Wall-clock time (ms) of the last pairing-code delivery. */
    private val _deliverCodeAt = MutableStateFlow<Long?>(null)
    val deliverCodeAt: StateFlow<Long?> = _deliverCodeAt

    /**
     * Index of the current wizard step, starting at 0; only the two navigate methods change it.
     */
    private val _currentStep = MutableStateFlow(0)
    val currentStep: StateFlow<Int> = _currentStep

    fun setShowProgress(show: Boolean) {
        _showProgress.value = show
    }

    fun setEmail(email: String) {
        _email.value = email
    }

    fun setLoginUser(loginUser: LoginUser) {
        _loginUser.value = loginUser
    }

    fun selectShop(shop: FixedShop) {
        _selectedShop.value = shop
    }

    fun setPairingRequestKey(key: String?) {
        pairingRequestKey = key
    }

    fun getPairingRequestKey(): String? = pairingRequestKey

    fun setDeliverCodeAt(timestampMs: Long) {
        _deliverCodeAt.value = timestampMs
    }

    fun navigateToNextStep() {
        // update applies the increment atomically, so two callbacks that advance at once each move
        // the step by one.
        _currentStep.update { it + 1 }
    }

    fun navigateToPreviousStep() {
        _currentStep.update { it - 1 }
    }
}
