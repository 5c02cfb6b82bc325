/*
 * Base screen for a kiosk-style tablet. It keeps the display on with system bars hidden, sets
 * brightness from the battery level, runs an inactivity timeout, and turns NFC tag reads into a
 * user lookup. Tags arrive through foreground dispatch, which onResume enables and onPause
 * disables; onNewIntent reads them, handleNfcIntent filters them, and nfcHandling either shows an
 * error, broadcasts a gift-card pass, or calls searchUser. searchUser rebuilds the shared
 * CurrentUser singleton, shows a search dialog, registers userCallBack and hands the user JSON to
 * the application and TabletDataHandler. userCallBack then opens sign-up or calls startTap, and
 * stopSearch closes the dialog. Subclasses such as TappActivity, PrizeQrCodeActivity,
 * PayFirstActivity and MainActivity get different branches through type checks.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.httpQueue.RestQueuePersistManager
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.utils.BatteryInfos
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.HaltTimer
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.restlibrary.utils.Logger
import java.io.Serializable

open class BaseActivity : AppCompatActivity() {
    /**
     * Dialog built by showErrorNfcDialog; it is dismissed before a replacement is created and when
     * a valid tag arrives.
     */
    protected var error_dialog: Dialog? = null
    /**
     * Overlay shown by nfcHandling when the tablet is not paired; it is replaced on each read and
     * closed automatically after 20000 ms.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Search dialog created by searchUser, closed by stopSearch and by nfcHandling when a new
     * valid tag arrives.
     */
    protected var progress: Dialog? = null
    lateinit var mApp: AttivitApplication
    lateinit var mHandler: Handler
    /**
     * Stays null when getDefaultAdapter throws or returns null; onResume tries again each time.
     */
    protected var mNfcAdapter: NfcAdapter? = null
    private var nFcPendingIntent: PendingIntent? = null
    /**
     * Set to an empty array in onCreate and passed, together with null intent filters, to
     * enableForegroundDispatch.
     */
    private var techListsArray: Array<Array<String>?>? = null
    /**
     * True only between onResume and onPause; subclasses can read it but not change it.
     */
    protected var isMyResumed: Boolean = false
        private set

    /**
     * Picks a brightness from the battery level. On devices whose name contains "Nexus": above 85
     * gives 0.93, strictly between 50 and 85 gives 0.6, and below 50 gives 0.27 only if the
     * current value is higher. A level of exactly 85 or 50 matches no branch and leaves brightness
     * unchanged. Other devices get 1.0 above 85 and 0.8 otherwise. The equality checks skip writes
     * that would change nothing; for example, a Nexus at level 70 with brightness 0.93 is set to
     * 0.6.
     */
    fun handleBrightness() {
        val batteryInfos = BatteryInfos.getInstance(this)
        val currentBrightness = window.attributes.screenBrightness
        if (CurrentDevice.getDeviceName().contains("Nexus")) {
            if (batteryInfos.level > 85.0f) {
                if (currentBrightness == 0.93f) {
                    return
                }
                changeBritghtness(0.93f)
            } else if (batteryInfos.level < 85.0f && batteryInfos.level > 50.0f) {
                if (currentBrightness == 0.6f) {
                    return
                }
                changeBritghtness(0.6f)
            } else if (batteryInfos.level < 50.0f && currentBrightness > 0.27f) {
                changeBritghtness(0.27f)
            }
        } else {
            if (batteryInfos.level > 85.0f) {
                if (currentBrightness == 1.0f) {
                    return
                }
                changeBritghtness(1.0f)
                return
            }
            if (currentBrightness == 0.8f) {
                return
            }
            changeBritghtness(0.8f)
        }
    }

    /**
     * The window only applies the change when the modified LayoutParams are assigned back to
     * window.attributes.
     */
    fun changeBritghtness(screenBrightnessValue: Float) {
        val attributes = window.attributes
        attributes.screenBrightness = screenBrightnessValue
        window.attributes = attributes
    }

    /**
     * Posted by setTimeout and removed in onPause, so it fires only if the activity stays resumed
     * until the delay runs out.
     */
    @JvmField
    protected var timeoutRunnable: Runnable = Runnable {
        Logger.info("ActivityHandling timeoutRunnable calls finishAndStuff class=" + getLocalClassName())
        finishAndStuff()
    }

    /**
     * Clears the CurrentUser singleton before finishing, so the next screen starts with no user;
     * subclasses may override it.
     */
    protected open fun finishAndStuff() {
        Logger.info("ActivityHandling finishAndStuff class=" + getLocalClassName())
        CurrentUser.setNull()
        finish()
    }

    /**
     * Removing the pending runnable first keeps at most one timeout queued, so each call restarts
     * the countdown. For example, setTimeout(30000) followed ten seconds later by
     * setTimeout(30000) fires forty seconds after the first call.
     */
    open fun setTimeout(timeout: Long) {
        Logger.info("ActivityHandling setTimeout timeout=" + timeout + " class=" + getLocalClassName())
        this.mHandler.removeCallbacks(timeoutRunnable)
        this.mHandler.postDelayed(timeoutRunnable, timeout)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        mApp = getApplication() as AttivitApplication
        // The handler runs on the main looper, so the delayed dismiss, stopSearch and startTap
        // calls run on the UI thread.
        this.mHandler = Handler(Looper.getMainLooper())
        this.techListsArray = arrayOfNulls(0)
        // The pending intent targets this same activity class with SINGLE_TOP, so tag reads reach
        // onNewIntent of the running instance instead of starting a new one. FLAG_MUTABLE lets the
        // system add the tag extras.
        this.nFcPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_MUTABLE
        )
        // A failure here only leaves mNfcAdapter null; onResume retries the lookup.
        try {
            this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
        } catch (nullPointerException: NullPointerException) {
            nullPointerException.printStackTrace()
        }

        // Consumes the back press and only logs it, so back never leaves these screens through the
        // dispatcher.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Logger.info("onBack")
                }
            })
    }

    /**
     * Foreground dispatch must be disabled while paused, to match the enable in onResume. Dropping
     * the timeout and the search dialog here keeps them from acting on a paused screen.
     */
    override fun onPause() {
        super.onPause()
        this.isMyResumed = false
        Logger.info("ActivityHandling onPause removeCallbacks class=" + getLocalClassName())
        stopSearch()
        mHandler.removeCallbacks(timeoutRunnable)
        if (mNfcAdapter != null) {
            mNfcAdapter!!.disableForegroundDispatch(this)
        }
        // Only these three screens register userCallBack on resume, so only they remove it here.
        if (this is TappActivity || this is PrizeQrCodeActivity || this is PayFirstActivity) {
            mApp.removeUserCallback()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.info("ActivityHandling onResume removeCallbacks class=" + getLocalClassName())
        this.isMyResumed = true
        // Enables dispatch with the existing adapter, or retries getDefaultAdapter first when the
        // earlier lookup gave null.
        if (this.mNfcAdapter != null) {
            this.mNfcAdapter!!.enableForegroundDispatch(
                this,
                this.nFcPendingIntent,
                null,
                this.techListsArray
            )
        } else {
            try {
                this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
            } catch (e: NullPointerException) {
            }
            if (this.mNfcAdapter != null) {
                this.mNfcAdapter!!.enableForegroundDispatch(
                    this,
                    this.nFcPendingIntent,
                    null,
                    this.techListsArray
                )
            }
        }
        if (this is TappActivity || this is PrizeQrCodeActivity || this is PayFirstActivity) {
            mApp.setUserCallback(userCallBack)
        }
        // Brightness is evaluated again on every resume, so battery changes take effect when a
        // screen returns.
        handleBrightness()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        // Only tag-discovery intents are handled; any other new intent is ignored.
        if ("android.nfc.action.NDEF_DISCOVERED" == action || "android.nfc.action.TAG_DISCOVERED" == action) {
            var ndefMessageArr = arrayOfNulls<NdefMessage>(0)
            // When paired, the raw parcelables are copied into a typed NdefMessage array, which
            // stays empty when the intent carries no NDEF messages.
            if (StatusManager.isPaired().value == true) {
                val tagFromIntent: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                val parcelableArrayExtra = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                if (parcelableArrayExtra != null) {
                    ndefMessageArr = arrayOfNulls(parcelableArrayExtra.size)
                    for (i in ndefMessageArr.indices) {
                        ndefMessageArr[i] = parcelableArrayExtra[i] as NdefMessage
                    }
                }
                nfcHandling(handleNfcIntent(tagFromIntent!!, ndefMessageArr), tagFromIntent.techList)
                return
            }
            // When not paired, a null tag makes nfcHandling show the not-paired overlay, because
            // it checks the pairing state again.
            nfcHandling(null, null)
        }
    }

    /**
     * Returns a three-slot array holding the tag id as hex and the content of the first NDEF
     * message, or null when the id length is rejected. The third slot is never filled. A 7-byte id
     * is always accepted and becomes a 14-character hex string; a 4-byte id is accepted only if
     * the shop's nfc_byte_lengths contains 4.
     */
    private fun handleNfcIntent(tagFromIntent: Tag, ndefMessageArr: Array<NdefMessage?>): Array<String?>? {
        val hashTagID = arrayOfNulls<String>(3)
        val passContent = passContent(if (ndefMessageArr.isNotEmpty()) ndefMessageArr[0] else null)
        val id = tagFromIntent.id
        var allowedLengths: List<Int?>? = null
        val currentShopData = StatusManager.getCurrentShopData().value
        if (currentShopData != null) {
            allowedLengths = currentShopData.nfc_byte_lengths
        }
        // accept the tag when its id length is one the shop allows, or the standard 7 bytes
        if ((allowedLengths != null && allowedLengths.contains(id.size)) || id.size == 7) {
            hashTagID[0] = ByteArrayToHexString(id)
            hashTagID[1] = passContent

            return hashTagID
        }
        return null
    }

    /**
     * Paired with a null id shows the unknown-tag dialog. Paired with a valid id closes the open
     * dialogs, then either forwards the pass to a waiting gift card or starts a search. Not paired
     * shows the device overlay.
     */
    private fun nfcHandling(hashTagID: Array<String?>?, tech_list: Array<String?>?) {
        if (StatusManager.isPaired().value == true) {
            if (hashTagID == null) {
                showErrorNfcDialog()
            } else {
                if (this.error_dialog != null && this.error_dialog!!.isShowing) {
                    this.error_dialog!!.dismiss()
                }
                if (this.progress != null) {
                    this.progress!!.dismiss()
                }
                if (CurrentUser.getInstance() != null) {
                    // While a gift card is waiting, the pass goes out as a broadcast limited to
                    // this app's package and no user search starts.
                    if (CurrentUser.getInstance()!!.isGiftcard_waiting) {
                        val pass = Pass(hashTagID[0], hashTagID[1], tech_list)
                        val walletGiftcardNFCIntent: Intent = Intent("ACTION_WALLET_GIFTCARD_NFC_RECEIVER")
                        walletGiftcardNFCIntent.putExtra("pass", pass as Serializable)
                        walletGiftcardNFCIntent.setPackage(getPackageName())
                        sendBroadcast(walletGiftcardNFCIntent)
                        return
                    }
                }
                // NFC reads always pass a null phone and from_scan false.
                searchUser(hashTagID[0], hashTagID[1], tech_list, null, false)
            }
        } else {
            val currentShopData = StatusManager.getCurrentShopData().value
            if (alertDialog != null) {
                alertDialog!!.dismiss()
            }
            // The coin image is used only for the Italian locale. It is the shop's own drawable
            // when is_fun() is true and the bundled coin otherwise; other locales pass null.
            val coin: ImageBitmap? = if (LocaleHelper.getLocale(this) == "it") {
                if (currentShopData != null && currentShopData.is_fun == true) {
                    currentShopData.getCoinDrawable(this).asImageBitmap()
                } else {
                    val coinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.coin)
                    coinBitmap.asImageBitmap()
                }
            } else {
                null
            }
            val customTheme = currentShopData?.custom_theme
            val message = getString(R.string.main_error_nfc)
            val view = createOverlayComposeView(this) {
                // Without a custom theme both colors are null.
                val primaryColor = customTheme?.let { Color(it.primaryColorInt) }
                val onPrimaryColor = customTheme?.let { Color(it.onPrimaryColorInt) }
                NfcDeviceErrorPage(message, coin, primaryColor, onPrimaryColor, { alertDialog?.dismiss() })
            }

            // attachComposeOwners is called before show().
            alertDialog = AlertDialog.Builder(this)
                .setView(view).create()
            alertDialog!!.attachComposeOwners()
            alertDialog!!.setTitle(null)
            alertDialog!!.show()

            // Background, size and flags are applied after show(). The immersive flags keep the
            // system bars hidden while the overlay is up.
            alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            alertDialog!!.window!!.setLayout(1050, 550)
            alertDialog!!.window!!.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            alertDialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            // Closes the overlay after 20000 ms unless the activity is finishing or the dialog is
            // already gone.
            val shownDialog = alertDialog!!
            mHandler.postDelayed(Runnable { if (!this@BaseActivity.isFinishing && shownDialog.isShowing) shownDialog.dismiss() }, 20000)
        }
    }

    /**
     * Call order matters: queued search jobs are dropped first, the dialog is shown, CurrentUser
     * is rebuilt, and the callback is registered before the user is sent, so the reply reaches
     * userCallBack.
     */
    open fun searchUser(hash_pass: String?, pass_content: String?, tech_list: Array<String?>?, phone: String?, from_scan: Boolean) {
        RestQueuePersistManager.getInstance(mApp).deleteallSearchJob()
        val progressText = getString(AttivitApplication.randomSearchTextRes())
        progress = createSearchDialog(this, R.style.ScaleInDialog, false) {
            SearchPillPage(progressText, R.drawable.users_icon, true, null)
        }

        // The dialog's attributes are copied and widened to MATCH_PARENT, then applied after
        // show().
        val mLayoutParams = WindowManager.LayoutParams()
        mLayoutParams.copyFrom(progress!!.window!!.attributes)
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        try {
            progress!!.show()
            progress!!.window!!.attributes = mLayoutParams
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }
        // Read before the user is rebuilt; only TappActivity sends CloseTransaction(false).
        val updateShop = this is TappActivity
        val currentShopData = StatusManager.getCurrentShopData().value
        if (currentShopData != null) {
            currentShopData.user_giftcard = null
        }
        // Replaces the singleton with a blank user marked isFrom_cache. A phone marks it
        // isFrom_numpad, and a pass is attached when either the hash or the content is non-null.
        CurrentUser.copy(CurrentUser())
        CurrentUser.getInstance()!!.id = ""
        CurrentUser.getInstance()!!.first_name = ""
        CurrentUser.getInstance()!!.last_name = ""
        CurrentUser.getInstance()!!.isFrom_cache = true
        if (phone != null) {
            CurrentUser.getInstance()!!.phone = phone
            CurrentUser.getInstance()!!.isFrom_numpad = true
        }
        if (hash_pass != null || pass_content != null) {
            CurrentUser.getInstance()!!.pass = hash_pass
            CurrentUser.getInstance()!!.pass_object = Pass(hash_pass, pass_content, tech_list)
        }
        CurrentUser.getInstance()!!.isFrom_scan = from_scan
        mApp.setUserCallback(userCallBack)
        if (updateShop) {
            TabletDataHandler.getInstance(this).sendData(Gson().toJson(CloseTransaction(false)))
        }
        // Serialized only after every field is set. The same JSON goes to mApp.sendUser and,
        // parsed into a JsonObject, to isUser on the single-thread executor.
        val json = Gson().toJson(CurrentUser.getInstance())
        mApp.sendUser(json)
        AppExecutors.getSingleThreadExecutor().execute {
            (TabletDataHandler.getInstance(mApp).isUser(
                JsonParser().parse(json) as JsonObject, null
            ))
        }
    }

    /**
     * Replaces any open error dialog. FEATURE_NO_TITLE is requested before the content is set, as
     * Window.requestFeature requires, and an "nfc"/"not_supported" event is posted.
     */
    fun showErrorNfcDialog() {
        if (error_dialog != null) {
            error_dialog!!.dismiss()
        }
        error_dialog = Dialog(this)
        val window = error_dialog!!.window
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        error_dialog!!.setComposeContent {
            NfcTagUnknownPage({ error_dialog?.dismiss() })
        }
        error_dialog!!.show()
        RestClient.getInstance().postEvent(Event(this, "nfc", "not_supported"))
    }

    /**
     * Each reply is handled once: both paths call removeUserCallback at the end.
     */
    var userCallBack: GenericCallback<CurrentUser> = object : GenericCallback<CurrentUser> {
        override fun failure(error: Int, message: String) {
            this@BaseActivity.showErrorNfcDialog()
            mApp.removeUserCallback()
        }

        override fun success(user: CurrentUser) {
            Logger.info("user.getId()=" + user.id)
            // An id of "404" opens SignUpActivity; every screen except MainActivity finishes
            // first, and the search dialog closes after 1000 ms.
            if (user.id == "404") {
                if (CurrentUser.getInstance() != null) {
                    // the search's "404" placeholder name would prefill the sign-up's name field
                    CurrentUser.getInstance()!!.first_name = ""
                    val postActivity: Intent
                    if (this@BaseActivity !is MainActivity) {
                        Logger.info("ActivityHandling finish after 404 class=" + getLocalClassName())
                        finish()
                    }
                    postActivity = Intent(this@BaseActivity, SignUpActivity::class.java)
                    Logger.info("ActivityHandling startActivity after 404 class=" + getLocalClassName())
                    startActivity(postActivity)
                }
                mHandler.postDelayed({ stopSearch() }, 1000)
            } else {
                AppImages.prefetch(this@BaseActivity, user.avatar_url)
                if (CurrentUser.getInstance() != null) {
                    val currentShopData = StatusManager.getCurrentShopData().value
                    if (currentShopData?.languages != null) {
                        if (currentShopData.languages.size > 1) {
                            val userLanguage = CurrentUser.getInstance()!!.language
                            val actualLanguage = LocaleHelper.getLocale(this@BaseActivity)
                            if ((userLanguage != null)) {
                                if (userLanguage != actualLanguage) {
                                    LocaleHelper.setLocale(this@BaseActivity, userLanguage)
                                    stopSearch()
                                    mHandler.postDelayed({ startTap() }, 1500)
                                } else {
                                    startTap()
                                }
                            } else if (actualLanguage != "it") {
                                LocaleHelper.setLocale(this@BaseActivity, "it")
                                stopSearch()
                                mHandler.postDelayed({ startTap() }, 1500)
                            } else {
                                startTap()
                            }
                        } else {
                            Logger.info(" userCallBack  startTap")
                            startTap()
                        }
                    } else {
                        Logger.info(" userCallBack  startTap")
                        startTap()
                    }
                }
            }
            mApp.removeUserCallback()
        }
    }

    /**
     * Dismisses only a showing dialog on an activity that is not destroyed. The last-tap time is
     * recorded only when shop data exists.
     */
    fun stopSearch() {
        if (this.progress != null && this.progress!!.isShowing && !isDestroyed) {
            this.progress!!.dismiss()
        }
        if (StatusManager.getCurrentShopData().value != null) {
            HaltTimer.getInstance(this).setLastTap()
        }
    }

    /**
     * With no user, or a user flagged isUpdate_from_previous, screens other than these three only
     * broadcast ACTION_CURR_USER_UPDATED to this package and return without starting a new screen.
     */
    fun startTap() {
        if (CurrentUser.getInstance() == null || CurrentUser.getInstance()!!.isUpdate_from_previous) {
            if (this !is MainActivity && this !is PrizeQrCodeActivity && this !is PayFirstActivity) {
                val updateCurrUserIntent = Intent("ACTION_CURR_USER_UPDATED")
                updateCurrUserIntent.setPackage(getPackageName())
                Logger.info("sendBroadcast ACTION_CURR_USER_UPDATED")
                this.sendBroadcast(updateCurrUserIntent)
                return
            }
        }
        PayFirstFlow.endWithCustomer()
        // These screens finish before TappActivity starts. A sound plays for scan or numpad
        // entries, and the search dialog closes after 2000 ms.
        if (this is PrizeQrCodeActivity || this is TappActivity || this is PayFirstActivity) {
            finish()
        }
        if (CurrentUser.getInstance()!!.isFrom_scan || CurrentUser.getInstance()!!.isFrom_numpad) {
            val player = MediaPlayer.create(getBaseContext(), R.raw.qrcode_sound)
            player.setOnCompletionListener { it.release() }
            player.start()
        }
        this.startActivity(Intent(this, TappActivity::class.java))
        mHandler.postDelayed({ stopSearch() }, 2000)
    }

    /**
     * Applies only for the "de" and "es" locales, converting sp through the display metrics; other
     * locales keep the current size.
     */
    protected fun reduceDETextSize(context: Context?, sp: Float, v: TextView) {
        if (LocaleHelper.getLocale(context) == "de" || LocaleHelper.getLocale(context) == "es") {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                resources.displayMetrics
            ))
        }
    }

    /**
     * Returns deSp for "de" or "es" and normalSp otherwise; for example, a "de" locale with 18 and
     * 22 gives 18.
     */
    protected fun reducedDETextSizeSp(context: Context?, deSp: Float, normalSp: Float): Float {
        return if (LocaleHelper.getLocale(context) == "de" || LocaleHelper.getLocale(context) == "es") {
            deSp
        } else {
            normalSp
        }
    }

    /**
     * Same as reduceDETextSize, but only for the "es" locale.
     */
    fun reduceESTextSize(context: Context?, sp: Float, v: TextView) {
        if (LocaleHelper.getLocale(context) == "es") {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                resources.displayMetrics
            ))
        }
    }

    companion object {
        /**
         * Writes two uppercase hex digits per byte, high nibble first; an empty array gives an
         * empty string.
         */
        fun ByteArrayToHexString(bytes: ByteArray): String {
            val hexArray = charArrayOf(
                '0',
                '1',
                '2',
                '3',
                '4',
                '5',
                '6',
                '7',
                '8',
                '9',
                'A',
                'B',
                'C',
                'D',
                'E',
                'F'
            )
            val hexChars = CharArray(bytes.size shl 1)
            var j = 0
            val length = bytes.size
            while (j < length) {
                // Masking with 255 turns the signed byte into 0..255, so byte -1 becomes 255 and
                // then "FF", and 10 becomes "0A".
                val v = bytes[j].toInt() and 255
                val i = j shl 1
                hexChars[i] = hexArray[v ushr 4]
                hexChars[i + 1] = hexArray[v and 15]
                j++
            }
            return String(hexChars)
        }
    }
}
