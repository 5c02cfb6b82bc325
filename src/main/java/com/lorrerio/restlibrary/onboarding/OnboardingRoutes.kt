/*
 * Compose routes for each onboarding step: login, shop selection, code verification, floating
 * window, permissions and completion. Each route collects state from OnboardingViewModel,
 * StatusManager or PermissionsStatusManager and renders its page. It turns page callbacks into
 * RestClient calls whose GenericCallback results update local Compose state or call
 * viewModel.navigateToNextStep(). The steps depend on each other through the view model: login
 * sets the email, shop selection sets selectedShop, and verification reads both at call time.
 * Routes that take isActive run their LaunchedEffects only while their step is shown, so side
 * effects do not fire for pages that are composed but off screen.
 */
package com.lorrerio.restlibrary.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.attivitapp.PermissionsStatusManager
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.LoginHandler
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.DeliverPairingCodeResponse
import com.lorrerio.restlibrary.model.DevicePairingRequestResponse
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.model.Token
import com.lorrerio.restlibrary.onboarding.ui.CompletionPage
import com.lorrerio.restlibrary.onboarding.ui.DeliverCodeState
import com.lorrerio.restlibrary.onboarding.ui.FloatingPage
import com.lorrerio.restlibrary.onboarding.ui.LoginPage
import com.lorrerio.restlibrary.onboarding.ui.OnboardingPermission
import com.lorrerio.restlibrary.onboarding.ui.PermissionsPage
import com.lorrerio.restlibrary.onboarding.ui.ShopSelectionPage
import com.lorrerio.restlibrary.onboarding.ui.VerificationPage
import com.lorrerio.restlibrary.onboarding.ui.QrScanActivity
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.NetworkInfos
import com.lorrerio.restlibrary.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Resend cooldown of 3 × 60 × 1000 = 180000 ms, counted from the view model's deliverCodeAt
 * timestamp.
 */
private const val DELIVER_COOLDOWN_MILLIS = 3 * 60 * 1000L

/**
 * Every route plays its click through this helper, so all of them pass the same fixed argument to
 * Utils.playClick.
 */
private fun Context.playClick() {
    Utils.playClick(-4, this)
}

/**
 * Follows the baseContext chain of ContextWrappers until it reaches an Activity. It returns null
 * when the chain ends at a context that is neither an Activity nor a wrapper.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

private fun Context.playSound(soundRes: Int) {
    // MediaPlayer.create returns null when the resource cannot be prepared, and the sound is then
    // skipped without error.
    val mp = MediaPlayer.create(this, soundRes) ?: return
    // Each call creates its own player, so it is released when playback completes.
    mp.setOnCompletionListener { it.release() }
    mp.start()
}

@Composable
internal fun LoginRoute(viewModel: OnboardingViewModel) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Collected in Dispatchers.Main.immediate, so each value written by setEmail reaches the text
    // field without waiting for a new main-thread dispatch.
    val email by viewModel.email.collectAsStateWithLifecycle(context = Dispatchers.Main.immediate)
    val errorState = remember { mutableStateOf<Int?>(null) }
    var errorRes by errorState

    LoginPage(
        email = email,
        onEmailChange = remember(viewModel) { viewModel::setEmail },
        errorRes = errorRes,
        onLogin = remember(context, keyboardController, viewModel, email) {
            {
                context.playClick()
                keyboardController?.hide()
                // Progress is shown before the request; LoginCallback hides it, stores the admin
                // and advances on success.
                viewModel.setShowProgress(true)
                RestClient.getInstance().findAdmin(email, object : GenericCallback<List<LoginUser>?> {
                    override fun success(authList: List<LoginUser>?) {
                        val callback = LoginCallback(viewModel, errorState)
                        authList?.firstOrNull()?.let { callback.success(it) } ?: callback.failure(null, null)
                    }

                    override fun failure(error_code: Int?, message: String?) {
                        viewModel.setShowProgress(false)
                        // A null code means no HTTP response arrived, so it maps to the network
                        // message. Unlisted codes such as 500 fall to the generic server message.
                        errorRes = when (error_code) {
                            null -> R.string.onboarding_login_network_error
                            401 -> R.string.onboarding_login_error_user_not_found
                            412 -> R.string.onboarding_login_error_invalid_input
                            429 -> R.string.onboarding_login_error_too_many
                            else -> R.string.onboarding_login_error_server
                        }
                    }
                })
            }
        },
    )
}

@Composable
internal fun ShopSelectionRoute(viewModel: OnboardingViewModel, isTablet: Boolean) {
    val context = LocalContext.current
    val loginUser by viewModel.loginUser.collectAsStateWithLifecycle()
    // A missing login user or a null shop list both give an empty list.
    val shops = loginUser?.shops.orEmpty()
    ShopSelectionPage(
        shops = shops,
        isTablet = isTablet,
        onShopClick = remember(context, viewModel) {
            { shop ->
                context.playClick()
                // The shop is stored before navigating because the verification step reads
                // selectedShop.value when it activates.
                viewModel.selectShop(shop)
                viewModel.navigateToNextStep()
            }
        },
    )
}

@Composable
internal fun VerificationRoute(viewModel: OnboardingViewModel, isActive: Boolean) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Shared with VerificationPage so focus can be returned to the code field on activation and
    // after a failed attempt.
    val focusRequester = remember { FocusRequester() }
    var code by remember { mutableStateOf("") }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // Guards submitCode against a second request while one is running, since both typing and QR
    // scans can complete a code.
    var isSubmitting by remember { mutableStateOf(false) }
    var isDelivering by remember { mutableStateOf(false) }
    var cooldownLabel by remember { mutableStateOf<String?>(null) }
    val deliverCodeAt by viewModel.deliverCodeAt.collectAsStateWithLifecycle()

    // Reads shop and email from the view model's current values at call time rather than from
    // collected Compose state.
    fun submitCode(fullCode: String) {
        if (isSubmitting) return
        val shop = viewModel.selectedShop.value
        val email = viewModel.email.value
        context.playClick()
        keyboardController?.hide()
        // The flag stays true after success; it is reset only on failure or when the step becomes
        // active again.
        isSubmitting = true
        errorRes = null
        viewModel.setShowProgress(true)
        RestClient.getInstance().postAuthenticate(
            CurrentDevice.getInstance().device_id,
            email,
            shop,
            fullCode,
            object : GenericCallback<Token> {
                override fun success(token: Token) {
                    code = ""
                    // The auth callback is installed before shopGet(token) so the shop result is
                    // delivered to it; that callback hides the progress and advances the flow.
                    LoginHandler.getInstance(context).apply {
                        setAuthCallback(object : GenericCallback<String> {
                            override fun success(ablyToken: String?) {
                                viewModel.setShowProgress(false)
                                viewModel.navigateToNextStep()
                            }

                            override fun failure(error_code: Int?, message: String?) {
                                isSubmitting = false
                                viewModel.setShowProgress(false)
                                errorRes = error_code.toAuthErrorMessage()
                            }
                        })
                        shopGet(token)
                    }
                }

                override fun failure(error_code: Int?, message: String?) {
                    isSubmitting = false
                    viewModel.setShowProgress(false)
                    errorRes = error_code.toAuthErrorMessage()
                    // Without an error code or on 503 the digits are kept except the last one
                    code = if (error_code == null || error_code == 503) fullCode.dropLast(1) else ""
                    // Refocusing lets the user retype. For example, a 503 on "123456" leaves
                    // "12345", and one more digit brings the length back to 6 and resubmits.
                    focusRequester.requestFocus()
                }
            },
        )
    }

    fun onCodeChange(value: String) {
        code = value
        // Only a value of exactly six characters triggers submission.
        if (value.length == 6) submitCode(value)
    }

    // On activation, flags left over from an earlier visit are reset and the pairing request is
    // sent. On leaving the step, the typed code is cleared.
    LaunchedEffect(isActive) {
        if (isActive) {
            isSubmitting = false
            isDelivering = false
            focusRequester.requestFocus()
            keyboardController?.show()
            viewModel.requestPairingOnce(context)
        } else {
            code = ""
        }
    }

    // Refreshes the resend cooldown label every second until the cooldown expires
    LaunchedEffect(deliverCodeAt) {
        // Copied to a local val because a delegated property cannot be smart-cast after the null
        // check.
        val cooldownStartedAt = deliverCodeAt
        if (cooldownStartedAt == null) {
            cooldownLabel = null
            return@LaunchedEffect
        }
        while (true) {
            // For example, 50 s after sending, 180000 − 50000 = 130000 ms, which gives 130 s and
            // the label "2:10".
            val remainingMillis = DELIVER_COOLDOWN_MILLIS - (System.currentTimeMillis() - cooldownStartedAt)
            if (remainingMillis <= 0) {
                cooldownLabel = null
                break
            }
            val totalSeconds = remainingMillis / 1000L
            val minutes = totalSeconds / 60L
            val seconds = totalSeconds % 60L
            cooldownLabel = context.getString(
                R.string.onboarding_verification_resend_cooldown,
                "$minutes:${seconds.toString().padStart(2, '0')}",
            )
            // A new deliverCodeAt cancels this loop and starts a fresh one, so each send restarts
            // the countdown.
            delay(1000)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A successful result without the "extra_code" string is ignored.
            val scannedCode = result.data?.getStringExtra("extra_code") ?: return@rememberLauncherForActivityResult
            // Only exactly six digits are accepted, which is the same length that makes
            // onCodeChange submit.
            if (scannedCode.matches(Regex("^\\d{6}$"))) {
                onCodeChange(scannedCode)
            } else {
                Toast.makeText(context, R.string.onboarding_verification_qr_invalid, Toast.LENGTH_SHORT).show()
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // After permission is granted, the scanner opens straight away without the user
            // tapping again.
            cameraLauncher.launch(Intent(context, QrScanActivity::class.java))
        } else {
            Toast.makeText(context, R.string.onboarding_verification_qr_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    VerificationPage(
        code = code,
        onCodeChange = remember(viewModel, context, keyboardController) {
            { value -> onCodeChange(value) }
        },
        errorRes = errorRes,
        deliverState = DeliverCodeState(
            isDelivering = isDelivering,
            cooldownLabel = cooldownLabel,
        ),
        onScanQr = remember(context, cameraLauncher, permissionLauncher) {
            {
                // Checking first skips the system prompt when the camera is already allowed.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraLauncher.launch(Intent(context, QrScanActivity::class.java))
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        },
        onDeliverCode = remember(viewModel, context) {
            {
                val shopId = viewModel.selectedShop.value?.id
                val email = viewModel.email.value
                // Ignores taps while a send is in flight or before both a shop and a non-empty
                // email exist.
                if (!isDelivering && shopId != null && !email.isNullOrEmpty()) {
                    isDelivering = true
                    RestClient.getInstance().deliverPairingCode(
                        shopId,
                        email,
                        object : GenericCallback<DeliverPairingCodeResponse> {
                            override fun success(response: DeliverPairingCodeResponse) {
                                isDelivering = false
                                // Storing the send time in the view model starts the cooldown
                                // effect above.
                                viewModel.setDeliverCodeAt(System.currentTimeMillis())
                                Toast.makeText(context, response.channels.deliverChannelsMessage(), Toast.LENGTH_SHORT).show()
                            }

                            override fun failure(error_code: Int?, message: String?) {
                                isDelivering = false
                                Toast.makeText(context, R.string.onboarding_verification_deliver_error, Toast.LENGTH_LONG).show()
                            }
                        },
                    )
                }
            }
        },
        codeFocusRequester = focusRequester,
    )
}

/**
 * Every code other than 401, 412 and 429, including null and 503, maps to the unavailable message.
 */
private fun Int?.toAuthErrorMessage(): Int = when (this) {
    401 -> R.string.onboarding_verification_error
    412 -> R.string.onboarding_verification_error_invalid_input
    429 -> R.string.onboarding_verification_error_too_many
    else -> R.string.onboarding_verification_error_unavailable
}

@StringRes
internal fun List<String>.deliverChannelsMessage(): Int = when {
    contains("email") && contains("rcs") -> R.string.onboarding_verification_deliver_sent_both
    contains("email") -> R.string.onboarding_verification_deliver_sent_email
    contains("rcs") -> R.string.onboarding_verification_deliver_sent_rcs
    else -> R.string.onboarding_verification_deliver_sent_none
}

/**
 * Sends the device pairing request at most once per shop and email pair, using a key formed by
 * joining the shop id and email with "|". The key is stored only on success, so a failed request
 * is retried the next time the step activates. Returning with a different shop or email sends a
 * new request.
 */
private fun OnboardingViewModel.requestPairingOnce(context: Context) {
    val shopId = selectedShop.value?.id ?: return
    val email = this.email.value
    if (email.isNullOrEmpty()) return
    val requestKey = "$shopId|$email"
    if (getPairingRequestKey() == requestKey) return
    RestClient.getInstance().requestDevicePairing(
        CurrentDevice.getInstance().device_id,
        shopId,
        email,
        object : GenericCallback<DevicePairingRequestResponse> {
            override fun success(response: DevicePairingRequestResponse) {
                setPairingRequestKey(requestKey)
            }

            override fun failure(error_code: Int?, message: String?) {
                Toast.makeText(context, R.string.onboarding_verification_request_error, Toast.LENGTH_LONG).show()
            }
        },
    )
}

@Composable
internal fun FloatingRoute(viewModel: OnboardingViewModel, isActive: Boolean) {
    val context = LocalContext.current
    val isFloatingWindows by StatusManager.isFloatingWindows.collectAsStateWithLifecycle()

    // Advances once the floating-window status is known, whether true or false, after refreshing
    // all permission statuses.
    LaunchedEffect(isActive, isFloatingWindows) {
        if (!isActive || isFloatingWindows == null) return@LaunchedEffect
        PermissionsStatusManager.updateAllStatuses(context)
        Logger.info("StatusManager navigateToNextStep from isFloatingWindows")
        viewModel.navigateToNextStep()
    }

    FloatingPage(
        onAnswer = remember(context) {
            { enabled ->
                RestClient.getInstance().postDevice(enabled)
                context.playClick()
            }
        },
    )
}

@Composable
internal fun PermissionsRoute(viewModel: OnboardingViewModel, isActive: Boolean) {
    val context = LocalContext.current
    val permissionsState by PermissionsStatusManager.allPermissionsState.collectAsState()
    // Holds the labels of permissions the user refused. The contains checks keep each label in the
    // list only once.
    val deniedPermissions = remember { mutableStateListOf<String>() }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted && !deniedPermissions.contains("Fotocamera")) deniedPermissions.add("Fotocamera")
    }
    val notificationsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted && !deniedPermissions.contains("Notifiche")) deniedPermissions.add("Notifiche")
    }
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted && !deniedPermissions.contains("Posizione")) deniedPermissions.add("Posizione")
        else if (granted) NetworkInfos.getInstance().forceFetchWifiDetails()
    }

    // Keyed on the boolean isOk() rather than the whole state, so it reruns only when activation
    // or the overall result changes.
    LaunchedEffect(isActive, permissionsState.isOk) {
        if (!isActive || !permissionsState.isOk) return@LaunchedEffect
        Logger.info("StatusManager navigateToNextStep from allPermissionsState")
        viewModel.navigateToNextStep()
    }

    PermissionsPage(
        state = permissionsState,
        isSmartphone = CurrentDevice.getInstance().device_type == "smartphone",
        deniedPermissions = deniedPermissions,
        onGrant = remember(cameraLauncher, notificationsLauncher, locationLauncher, context) {
            { item ->
                when (item) {
                    OnboardingPermission.CAMERA -> cameraLauncher.launch(Manifest.permission.CAMERA)
                    OnboardingPermission.NOTIFICATIONS -> notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    OnboardingPermission.LOCATION -> locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    // Battery optimisation and overlay access have no runtime permission launcher
                    // here, so they open their system settings screens.
                    OnboardingPermission.BATTERY -> context.startSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    OnboardingPermission.OVERLAY -> context.startSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                }
            }
        },
        onOpenSettings = remember(context) {
            {
                // Opens the system details page for this app, identified by its package name in
                // the URI.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.packageName, null)),
                )
            }
        },
    )
}

private fun Context.startSettings(action: String) {
    // The package URI targets this app's entry in the settings screen. NEW_TASK lets the intent
    // start even from a non-activity context.
    val intent = Intent(action, "package:$packageName".toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.info("Cannot open settings $action: $e")
    }
}

@Composable
internal fun CompletionRoute(isTablet: Boolean, isActive: Boolean) {
    val context = LocalContext.current
    val currentShop by StatusManager.currentShopData.collectAsStateWithLifecycle()
    val isPaired by StatusManager.isPaired.collectAsStateWithLifecycle()
    // Stays null until the step first becomes active, and is then set only once.
    var finishDelaySeconds by remember { mutableStateOf<Long?>(null) }

    LaunchedEffect(isActive) {
        if (!isActive) return@LaunchedEffect
        context.playSound(R.raw.welcome_2)
        // The delay is 8 s if the device is already paired on arrival, otherwise 1 s. The chosen
        // value is not changed on later activations.
        if (finishDelaySeconds == null) finishDelaySeconds = if (StatusManager.isPaired.value == true) 8L else 1L
    }

    // Waits for both a chosen delay and isPaired == true. For example, if the device is unpaired
    // on arrival, the delay is 1 s, and the activity finishes one second after pairing is
    // reported.
    LaunchedEffect(isPaired, finishDelaySeconds) {
        val delaySeconds = finishDelaySeconds ?: return@LaunchedEffect
        if (isPaired != true) return@LaunchedEffect
        delay(delaySeconds * 1000L)
        Toast.makeText(context, R.string.onboarding_completed, Toast.LENGTH_SHORT).show()
        // The onboarding flag is set before the activity is finished.
        StatusManager.updateIsOnboardingFinished(true)
        context.playSound(R.raw.welcome_1)
        // When no Activity is found in the context chain, nothing is finished.
        context.findActivity()?.finish()
    }

    CompletionPage(
        shopName = currentShop?.name,
        deviceId = CurrentDevice.getInstance().device_id,
        isTablet = isTablet,
        animateLogo = isActive,
    )
}
