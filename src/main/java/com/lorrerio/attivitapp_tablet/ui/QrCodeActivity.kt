/*
 * Lets a customer identify themselves at the shop tablet, either by showing a QR code to the front
 * camera or by typing a phone number on an on-screen keypad, and passes either value to
 * searchUser. onCreate builds the Compose page around one PreviewView that CameraX later draws
 * into. onResume resets lastText, checks the camera permission (which starts the camera), arms the
 * timeout and registers the error receiver. onPause undoes the receiver and finishes the screen
 * once a search has started. lastText is shared by the scan and phone paths, both to drop repeated
 * scans and to signal that a search is under way.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.common.Barcode
import com.lorrerio.attivitapp_tablet.QrCodeAnalyzer
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberSaveResult
import com.lorrerio.attivitapp_tablet.ui.dialogs.PhoneEntry
import com.lorrerio.attivitapp_tablet.ui.dialogs.supportedCountries
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.Utils
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

class QrCodeActivity : BaseActivity() {
    /**
     * Last value sent to searchUser; handleResult skips a scan equal to it, onResume clears it,
     * and onPause finishes the activity while it is non-null.
     */
    private var lastText: String? = null
    private var previewView: PreviewView? = null
    /**
     * Milliseconds, as passed to postDelayed in onStart, so 30 seconds.
     */
    private val TIMEOUT = 30000L
    private lateinit var mCs: CurrentShop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without shop data the page cannot be built, and returning here keeps the lateinit mCs
        // from being read unset.
        if (StatusManager.currentShopData.value == null){
            finish()
            return
        }
        mCs = StatusManager.currentShopData.value!!

        // Only on a fresh start, not when state is being restored, is CurrentUser reset from a
        // blank user.
        if (savedInstanceState == null){
            CurrentUser.copy( CurrentUser().apply {
                first_name=""
            })
        }

        // The same view is kept in the field for startCamera's surface provider and handed to the
        // AndroidView factory, so Compose hosts the view the camera renders to.
        val view = PreviewView(this)
        previewView = view

        val coins = PayFirstFlow.current?.coins
        val phone = PhoneEntry(
            PhoneNumberUtil.createInstance(this),
            Utils.resolveDefaultRegion(this),
        )
        // Case-insensitive, so a region of "IT" or "it" both give an Italian title.
        val isItalian = Utils.resolveDefaultRegion(this).equals("it", ignoreCase = true)
        // shop theme colour when a primary colour is set, brand orange otherwise
        val accent = mCs.custom_theme
            ?.takeIf { it.primaryColor != null }
            ?.let { Color(it.strongColorInt) }
            ?: Color(ContextCompat.getColor(this, R.color.orange_lorrerio))
        // The terms link opens a fixed URL, while the sign-up rules and privacy links both open
        // the shop's privacy_policy_url.
        val consentAnnotated = LegalLinks.consentText(
            context = this,
            linkColor = accent,
            onTerms = { showDocument(R.string.terms_title, "https://shop.example/termini-e-condizioni/") },
            onRules = { showDocument(R.string.signup_rules_link, mCs.privacy_policy_url) },
            onPrivacy = { showDocument(R.string.privacy_policy, mCs.privacy_policy_url) },
        )

        setContent {
            LorrerioTheme {
                QrCodePage(
                    title = getString(R.string.qrcode_text_title),
                    phoneText = phone.text,
                    feedback = phone.feedback,
                    prefix = phone.prefix,
                    ghostItalian = isItalian,
                    saveVisible = phone.saveVisible,
                    consent = consentAnnotated,
                    onDigit = { onKey(); phone.onDigit(it) },
                    onDelete = { onKey(); phone.onDelete() },
                    onSave = { onKey(); onSavePhone(phone) },
                    onPrefixClick = { showCountryPicker(phone) },
                    onExit = { finishAndStuff() },
                    camera = {
                        androidx.compose.ui.viewinterop.AndroidView(
                            factory = { view },
                            modifier = Modifier.fillMaxSize(),
                        )
                    },
                    payFirstCoins = coins,
                )
            }
        }
    }

    private fun onKey() {
        Utils.playClick(-1, this)
    }

    private fun onSavePhone(phone: PhoneEntry) {
        // Ignored does nothing, Saved starts a search by phone number, and Failed shows one error
        // snackbar per returned message.
        when (val result = phone.save()) {
            NumberSaveResult.Ignored -> Unit
            is NumberSaveResult.Saved -> {
                // Recording the number means onPause will finish this screen and a later identical
                // scan is ignored.
                lastText = result.value
                searchUser(null, null, null, result.value, false)
            }
            is NumberSaveResult.Failed -> for (code in result.messages) {
                TappUtils.showSnackBarError(this, this.window.decorView, 10000, code)
            }
        }
    }

    private fun showCountryPicker(phone: PhoneEntry) {
        // Labels follow supportedCountries order, so the tapped index maps straight back to the
        // same country.
        val items = supportedCountries
            .map { "${it.emoji}  ${it.name}  +${it.dialCode}" }
            .toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.phone_country_picker_title)
            .setItems(items) { _, which -> phone.selectCountry(supportedCountries[which]) }
            .show()
    }

    /**
     * While a document is open the timeout is raised to SignUpActivity.TIMEOUT_PRIVACY, and on
     * close it becomes SignUpActivity.TIMEOUT rather than this class's TIMEOUT.
     */
    private fun showDocument(title: Int, url: String) {
        LegalLinks.showDocument(
            context = this,
            title = title,
            url = url,
            onDialogShown = { setTimeout(SignUpActivity.TIMEOUT_PRIVACY) },
            onDialogDismissed = { setTimeout(SignUpActivity.TIMEOUT) },
        )
    }

    private var cameraSelector: CameraSelector? = null
    private var preview: Preview? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var qrCodeAnalyzer: QrCodeAnalyzer? = null
    private fun setCamera() {
        // checkCameraPermission runs on every resume, so a non-null camera stops a second bind;
        // the provider future resolves on the main executor and a failure is only logged.
        if (camera == null) {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            cameraProviderFuture.addListener({
                try {
                    cameraProvider = cameraProviderFuture.get()
                    startCamera()
                } catch (e: Exception) {
                    Logger.info("setCamera failed: " + e.message)
                }
            }, ContextCompat.getMainExecutor(this))
        }
    }

    /**
     * Builds front-lens preview and analysis use cases; previewView must already be set by
     * onCreate or the !! below throws.
     */
    fun startCamera() {
        // Preview
        preview = Preview.Builder()
            .build()

        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build()

        preview?.setSurfaceProvider(previewView!!.surfaceProvider)

        // Every barcode in a frame is passed on; a null barcode gives a null value, which
        // handleResult ignores.
        qrCodeAnalyzer = QrCodeAnalyzer { barcodeList, image ->
            for (barcode: Barcode? in barcodeList) {
                handleResult(barcode?.rawValue, image)
            }
        }

        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(
                AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
            )
            .build()
        // Frames that arrive while the analyzer is busy are dropped, so analysis always works on
        // the newest frame.
        imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setResolutionSelector(resolutionSelector)
            .build()

        startCameraAnalysis()
    }

    private fun startCameraAnalysis() {
        // The analyzer is attached before binding, so frames reach it as soon as the camera runs.
        imageAnalysis?.setAnalyzer(
            AppExecutors.getSingleThreadExecutor(),
            qrCodeAnalyzer!!
        )

        if (cameraSelector != null) {
            // Binding to this activity's lifecycle lets CameraX start and stop the camera with it.
            camera = cameraProvider?.bindToLifecycle(
                this,
                cameraSelector!!,
                preview,
                imageAnalysis
            )
        }
    }

    private fun handleResult(rawValue: String?, image: ImageProxy) {
        // Frames decoding to "ABC", "ABC", "XYZ" start searches for "ABC" and "XYZ" only.
        if (rawValue != null && rawValue != lastText) {
            lastText = rawValue
            searchUser(null, rawValue, null, null, true)
            // A scan is not a touch, so this call keeps the timeout from expiring during a
            // successful scan.
            onUserInteraction()
        }
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // setCamera is posted to the preview view's queue rather than run inline.
            previewView?.post {
                setCamera()
            }
        } else {
            // Request code 123 is passed unchanged.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                123
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // The receiver is registered in onResume, so unregistering here keeps each registration
        // paired.
        unregisterReceiver(errorReceiver)
        // Once a search has begun, leaving the screen ends it instead of returning to the scanner.
        if (null != lastText) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs timeoutRunnable after TIMEOUT, 30000 ms.
        mHandler.postDelayed(timeoutRunnable, TIMEOUT.toLong())
    }

    override fun onResume() {
        super.onResume()
        // Clearing the guard lets the code scanned before leaving be searched again after coming
        // back.
        lastText = null
        checkCameraPermission()
        setTimeout(TIMEOUT)
        // Not exported, so only broadcasts sent from within the app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            errorReceiver,
            IntentFilter("INTENT_SEARCH_CODE_ERROR"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        setTimeout(TIMEOUT)
    }

    val errorReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.info("errorReceiver")

            // Broadcasts that arrive while the screen is not in the foreground are dropped without
            // showing anything.
            if (!isMyResumed) {
                return
            }
            // Any search dialog already open is dismissed before the error dialog replaces it in
            // progress.
            progress?.dismiss()
            val errore = getString(R.string.generic_error)
            progress = createSearchDialog(this@QrCodeActivity, R.style.ScaleInDialog) {
                SearchPillPage(errore, R.drawable.alert_vector, false, { progress?.dismiss() })
            }
            // show the dialog full screen
            val params = WindowManager.LayoutParams()
            params.copyFrom(progress!!.window!!.attributes)
            // A width and height of -1 equal MATCH_PARENT; the attributes are copied before show
            // and applied after it.
            params.width = -1
            params.height = -1
            progress!!.show()
            progress!!.window!!.attributes = params
        }
    }

}
