/*
 * Shows a QR code for the current shop and device next to a phone-number keypad, so a customer can
 * enter a number to look up an account before an inactivity timeout runs out. onCreate resets the
 * current user on a fresh start, builds the phone entry, consent text and theme color, and passes
 * them with callbacks to the Compose page. A background executor meanwhile encodes an encrypted
 * payload into a bitmap and posts it into the qrCode state, which redraws the page. One
 * ProgressView is shared between the Compose tree and the lifecycle callbacks: onStart schedules
 * timeoutRunnable, onResume starts the bar once it is laid out, and every user interaction pauses
 * the bar, resets the timeout and restarts the bar.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberSaveResult
import com.lorrerio.attivitapp_tablet.ui.dialogs.PhoneEntry
import com.lorrerio.attivitapp_tablet.ui.dialogs.supportedCountries
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.CryptHandler
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.view.ProgressView
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

class PrizeQrCodeActivity : BaseActivity() {
    /**
     * Timeout in milliseconds, used both for the delayed timeoutRunnable and for the progress
     * bar's total time.
     */
    private val TIMEOUT = 15000L

    private var progressView: ProgressView? = null

    /**
     * Starts as null so the page can draw before the background encoding finishes; it is written
     * only from runnables posted to mHandler.
     */
    private val qrCode: MutableState<ImageBitmap?> = mutableStateOf<ImageBitmap?>(null)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The current user is replaced with a blank one, with an empty first name, only on a fresh
        // start; a recreated activity keeps the user already set.
        if (savedInstanceState == null) {
            CurrentUser.copy(CurrentUser().apply {
                first_name = ""
            })
        }

        val isNexus = CurrentDevice.getDeviceName().contains("Nexus")

        progressView = ProgressView(this)

        // Null when no PayFirstFlow is current.
        val coins = PayFirstFlow.current?.coins

        val phone = PhoneEntry(PhoneNumberUtil.createInstance(this), Utils.resolveDefaultRegion(this))
        // Uses the same default region that the PhoneEntry was built with.
        val isItalian = Utils.resolveDefaultRegion(this).equals("it", ignoreCase = true)

        val shop = StatusManager.getCurrentShopData().value

        // The strong color is only used when the shop theme defines a primary color
        val strongColor =
            shop?.custom_theme?.takeIf { it.primaryColor != null }
                ?.let { Color(it.strongColorInt) }
                ?: Color(ContextCompat.getColor(this, R.color.orange_lorrerio))

        // The terms link uses the shop's wallet terms only when the user is merged and a shop
        // exists, and a fixed address otherwise; the sign-up rules and privacy links do nothing
        // when there is no shop.
        val consent = LegalLinks.consentText(
            context = this,
            linkColor = strongColor,
            onTerms = { showDocument(R.string.terms_title, if (CurrentUser.getInstance()?.isMerged == true && shop != null) { shop.wallet_terms_url }else{ "https://shop.example/termini-e-condizioni/"}) },
            onRules = { shop?.let { showDocument(R.string.signup_rules_link, it.privacy_policy_url) } },
            onPrivacy = { shop?.let { showDocument(R.string.privacy_policy, it.privacy_policy_url) } }
        )

        // Every keypad, save and done callback calls onKey first so each press plays the click;
        // opening the country picker does not. onDone recolors the progress background before
        // finishAndStuff.
        setContent {
            LorrerioTheme {
                PrizeQrCodePage(
                    nexus = isNexus,
                    qrCode = qrCode.value,
                    phoneText = phone.text,
                    feedback = phone.feedback,
                    prefix = phone.prefix,
                    ghostItalian = isItalian,
                    saveVisible = phone.saveVisible,
                    consent = consent,
                    onDigit = { digit ->
                        onKey()
                        phone.onDigit(digit)
                    },
                    onDelete = {
                        onKey()
                        phone.onDelete()
                    },
                    onSave = {
                        onKey()
                        onSavePhone(phone)
                    },
                    onPrefixClick = { showCountryPicker(phone) },
                    onExit = {
                        onKey()
                        progressView!!.setBackgroundColor(ContextCompat.getColor(this, R.color.light_graybg))
                        finishAndStuff()
                    },
                    progress = {
                        AndroidView(
                            factory = { progressView!! },
                            modifier = Modifier.fillMaxSize()
                        )
                    },
                    payFirstCoins = coins
                )
            }
        }

        // Runs off the main thread because QR encoding builds a 480 by 480 pixel array. The
        // payload joins the time in milliseconds, the shop id and the device id; Kotlin string
        // concatenation turns a missing shop id into the text "null".
        AppExecutors.getSingleThreadExecutor().execute {
            val now = System.currentTimeMillis()
            val currentShop: CurrentShop? = StatusManager.getCurrentShopData().value
            val textTobeEncrypted = now.toString() + currentShop?.id + CurrentDevice.getInstance().device_id
            val bmp = try {
                encodeAsBitmap("http://onelink.to/exampleapp?" + CryptHandler.encrypt(textTobeEncrypted))
            } catch (e: WriterException) {
                e.printStackTrace()
                // If encoding throws WriterException, the activity finishes and the posted value
                // leaves qrCode null.
                finish()
                null
            }
            // Posted through mHandler so the Compose state changes on the thread that owns the
            // handler.
            mHandler.post {
                qrCode.value = bmp?.asImageBitmap()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Scheduled on every start, so the screen times out TIMEOUT ms later unless it is
        // rescheduled.
        mHandler.postDelayed(timeoutRunnable, TIMEOUT.toLong())
    }

    override fun onResume() {
        super.onResume()
        progressView?.setTotalTime(TIMEOUT)
        // Waits for a layout pass so the view has a real width. The listener sizes the bar to that
        // width, starts it after 200 ms, and then removes itself, so it runs once per onResume.
        progressView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (progressView != null) {
                    val width = if (progressView != null) progressView!!.getWidth() else null
                    progressView!!.setSize(width!!)
                }
                mHandler.postDelayed({
                                         progressView?.setCurrentState(
                                             ProgressView.State.START
                                         )
                                     }, 200)
                progressView?.removeOnLayoutChangeListener(this)
            }
        })
    }

    /**
     * Any touch pauses the bar, calls setTimeout with the full TIMEOUT, and restarts the bar 500
     * ms later.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        progressView?.setCurrentState(ProgressView.State.PAUSE)
        setTimeout(TIMEOUT)
        mHandler.postDelayed({
                                 progressView?.setCurrentState(
                                     ProgressView.State.START
                                 )
                             }, 500)
    }

    private fun onKey() = Utils.playClick(-1, this)

    private fun onSavePhone(phone: PhoneEntry) {
        // Ignored does nothing. Saved starts a user search keyed only by the saved phone value.
        // Failed shows each message as its own 10-second error snackbar.
        when (val result = phone.save()) {
            NumberSaveResult.Ignored -> Unit
            is NumberSaveResult.Saved -> searchUser(null, null, null, result.value, false)
            is NumberSaveResult.Failed -> result.messages.forEach {
                TappUtils.showSnackBarError(this, window.decorView, 10000, it)
            }
        }
    }

    private fun showCountryPicker(phone: PhoneEntry) {
        // Labels are built in the same order as supportedCountries, so the index the dialog
        // returns maps straight back to a country.
        val labels = supportedCountries
            .map { "${it.emoji}  ${it.name}  +${it.dialCode}" }
            .toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.phone_country_picker_title)
            .setItems(labels) { _, index -> phone.selectCountry(supportedCountries[index]) }
            .show()
    }

    /**
     * While a document is open the timeout is set to SignUpActivity.TIMEOUT_PRIVACY. It goes back
     * to SignUpActivity.TIMEOUT when the document is dismissed.
     */
    private fun showDocument(titleResId: Int, url: String?) {
        if (url == null) return
        LegalLinks.showDocument(
            this,
            titleResId,
            url,
            onDialogShown = { setTimeout(SignUpActivity.TIMEOUT_PRIVACY) },
            onDialogDismissed = { setTimeout(SignUpActivity.TIMEOUT) }
        )
    }

    /**
     * Encodes a 480 by 480 QR code with a zero margin. An IllegalArgumentException from the writer
     * is turned into a null return, while a WriterException reaches the caller.
     */
    @Throws(WriterException::class)
    private fun encodeAsBitmap(str: String): Bitmap? {
        val result: BitMatrix = try {
            val hints = HashMap<EncodeHintType, Any>()
            hints[EncodeHintType.MARGIN] = 0
            MultiFormatWriter().encode(
                str,
                BarcodeFormat.QR_CODE, 480, 480, hints
            )
        } catch (iae: IllegalArgumentException) {
            // Unsupported format
            return null
        }
        val w = result.width
        val h = result.height
        // Pixels are stored row by row at index y times w plus x; with w = 480, the module at x =
        // 3, y = 2 lands at index 963. Set modules become black and the rest white.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (result[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, 480, 0, 0, w, h)
        return bitmap
    }
}
