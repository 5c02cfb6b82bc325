package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.lorrerio.attivitapp_tablet.QrCodeAnalyzer
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.AppExecutors
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.restlibrary.model.Receipt
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.model.Wallet
import com.lorrerio.restlibrary.model.WalletGiftcardPost
import com.lorrerio.restlibrary.model.WalletUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger
import java.text.SimpleDateFormat
import java.util.concurrent.ExecutionException

/** Dismiss delay after a success, in ms. */
private const val SUCCESS_DISMISS_DELAY = 6_000L

/** Dismiss delay after an error, in ms. */
private const val ERROR_DISMISS_DELAY = 7_000L

/** Duration of the history error snackbar, in ms. */
private const val SNACKBAR_HISTORY_ERROR = 8_000

/*
 * Runs the tablet dialog where a customer tops up their wallet or buys a giftcard. The flow goes
 * from an optional balance summary, through choosing an amount, to a confirmation that arrives by
 * broadcast. All UI is a Compose page driven by the single state field; each step replaces it with
 * a copy, and page callbacks lead back into onCharge, onTile and the camera setup. Requests go out
 * through TabletDataHandler, and three receivers registered in onCreate bring back success, error
 * and NFC card events, each ending in showPurchased, startWaitingNfc or showError. A 40-second
 * countdown guards every wait, and onDismiss tears everything down and sends a closing
 * transaction.
 */
/**
 * The arguments "existing" and "giftcard" choose between a summary-first flow and direct amount
 * choice, and between wallet and giftcard requests.
 */
class WalletRequest : BaseDialogFragment() {

    /**
     * Amount last passed to startConfirm, reused in the purchase message once the post broadcast
     * arrives.
     */
    private var mLastAmountRequest: Int? = null
    /**
     * Set in onCreateView before buildState reads it; when the shop has no wallet the dialog
     * dismisses itself and this stays unset.
     */
    private lateinit var mWallet: Wallet
    private var currUser: CurrentUser? = null
    private var mAct: FragmentActivity? = null
    /**
     * Giftcard amount kept across steps: sent first with a null pass, then again with the pass
     * read by NFC or QR.
     */
    private var giftcardAmount: Int? = null
    /**
     * Filled by WalletPostReceiver; a non-null value makes startTimer drive the QR countdown when
     * NFC is off, and it changes which timeout message onFinish shows.
     */
    internal var giftcardPost: WalletGiftcardPost? = null
    private var giftcard: Boolean = false
    private var walletPostReceiver: WalletPostReceiver? = null
    private var walletErrorReceiver: WalletErrorReceiver? = null
    private var giftcardNfcReceiver: GiftcardNFCReceiver? = null
    private var mWalletU: WalletUser? = null
    private var existing: Boolean = false
    /**
     * Read by WalletRequestPage; every update assigns a new copy so the page recomposes.
     */
    internal var state: WalletRequestState by mutableStateOf(WalletRequestState())
    private var rootView: FrameLayout? = null
    /**
     * Makes loadHistory run once per fragment instance even if buildSummaryState runs again.
     */
    private var summaryLoaded = false

    /**
     * Main-thread handler for delayed dismissals; onDismiss removes all its callbacks so a pending
     * dismiss does not fire afterwards.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currUser = CurrentUser.getInstance()
        // Without arguments both flags stay false: a plain wallet top-up starting at the amount
        // tiles.
        if (arguments != null) {
            existing = requireArguments().getBoolean("existing", false)
            giftcard = requireArguments().getBoolean("giftcard", false)
        }
        mAct = activity
        // Wallet and giftcard success share one receiver under two actions; all three receivers
        // are registered on the activity, not exported, and unregistered in onDismiss.
        walletPostReceiver = WalletPostReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_WALLET_POST_RECEIVER")
        intentFilter.addAction("ACTION_WALLET_GIFTCARD_POST_RECEIVER")
        ContextCompat.registerReceiver(mAct!!, walletPostReceiver!!, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        walletErrorReceiver = WalletErrorReceiver()
        ContextCompat.registerReceiver(mAct!!, walletErrorReceiver!!, IntentFilter("ACTION_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED)
        giftcardNfcReceiver = GiftcardNFCReceiver()
        ContextCompat.registerReceiver(mAct!!, giftcardNfcReceiver!!, IntentFilter("ACTION_WALLET_GIFTCARD_NFC_RECEIVER"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Window features are set before any content is added, since requestFeature throws once
        // content exists.
        val window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.requestFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())

        val shop = StatusManager.currentShopData.value
        val wallet = shop?.wallet
        // With no wallet configured for the current shop the dialog dismisses and returns an empty
        // layout.
        if (wallet == null) {
            dismiss()
            return FrameLayout(requireContext())
        }
        mWallet = wallet
        mWalletU = currUser?.wallet
        // buildState reads mWallet and mWalletU, so it runs only after both are assigned.
        state = buildState()

        val composeView = ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }
        // The page hands over its PreviewView through onPreviewReady; storing it before setCamera
        // lets startCamera attach the preview surface. Close and rules clicks report interaction
        // first.
        composeView.setContent {
            LorrerioTheme {
                WalletRequestPage(
                    state = state,
                    actions = WalletRequestActions(
                        onClose = { interact(); dismiss() },
                        onTile = { onTile(it) },
                        onTerms = {
                            interact()
                            WebDocumentDialog.show(requireContext(), R.string.wallet_rules, StatusManager.currentShopData.value!!.wallet_terms_url)
                        },
                        onCharge = { onCharge() },
                        onPreviewView = { previewView = it; setCamera() }
                    )
                )
            }
        }
        // The Compose view is wrapped in a FrameLayout kept as rootView, the anchor for snackbars.
        val layout = FrameLayout(requireContext()).apply { addView(composeView) }
        rootView = layout
        Logger.info("WalletRequest onCreateView return")
        return super.onCreateView(layout)
    }

    /**
     * Derives the initial page state. Giftcard mode swaps in the giftcard amount lists and
     * suggested amount; halo colors come from the shop's custom theme, else fixed orange on white.
     */
    private fun buildState(): WalletRequestState {
        val shop = StatusManager.currentShopData.value!!
        val custom = shop.custom_theme
        val haloColor = if (custom != null) Color(custom.primaryColorInt) else Color(0xFFEC720B)
        val onHaloColor = if (custom != null) Color(custom.onPrimaryColorInt) else Color.White

        val isGift = giftcard
        val wallet = mWallet
        // A missing amount list gives no preset tiles instead of failing.
        val amounts = (if (isGift) wallet.giftcard_amounts else wallet.amounts) ?: listOf()
        val customAmounts = if (isGift) wallet.giftcard_custom_amounts else wallet.custom_amounts
        val tiles = buildWalletTiles(
            amounts = amounts,
            customAmount = customAmounts,
            giftcard = isGift,
            freePercentage = wallet.free_amount_percentage,
            suggested = if (isGift) wallet.suggested_giftcard_amount else wallet.suggested_amount,
            balance = mWalletU?.current_balance,
            maxBalance = wallet.max_balance,
            subtitleFormat = getString(R.string.wallet_charge_detail_free_amount)
        )
        // The first matching case wins: a new giftcard purchase shows the giftcard text even if a
        // free-amount percentage or multiplier is set; otherwise a percentage such as 10 is put
        // into the free-amount text before the multiplier is checked.
        val description = when {
            isGift && !existing -> getString(R.string.wallet_giftcard_charge_desc)
            wallet.free_amount_percentage != null -> String.format(getString(R.string.wallet_charge_desc_free_amount), wallet.free_amount_percentage.toString())
            wallet.multiplier != null -> getString(R.string.giftcard_charge_desc_multiplier)
            else -> getString(R.string.wallet_charge_desc)
        }
        // The dialog opens on SUMMARY only when "existing" is set and the user has a wallet;
        // otherwise summary is null and it opens on AMOUNTS.
        val summary = if (existing) buildSummaryState() else null
        return WalletRequestState(
            step = if (summary != null) WalletStep.SUMMARY else WalletStep.AMOUNTS,
            giftcard = isGift,
            title = if (isGift && !existing) String.format(getString(R.string.wallet_giftcard_charge_title), shop.name) else getString(R.string.wallet_charge_title),
            rewards = description,
            terms = walletTermsAnnotatedString(getString(if (isGift) R.string.giftcard_charge_terms else R.string.wallet_charge_terms)),
            tiles = tiles,
            summary = summary,
            buttonColor = haloColor,
            buttonTextColor = onHaloColor
        )
    }

    /**
     * Builds the balance card, or returns null when the user has no wallet.
     */
    private fun buildSummaryState(): WalletSummaryState? {
        val walletU = mWalletU ?: return null
        val user = currUser
        // A temporarily disabled wallet shows a notice naming the user's contacts: email and phone
        // when both exist, email alone when phone is empty, and the phone template whenever email
        // is empty.
        val disabledHtml = if (walletU.temporary_disabled && user != null) {
            val e = user.email
            val p = user.phone
            htmlToAnnotatedString(
                if (!e.isNullOrEmpty()) {
                    if (!p.isNullOrEmpty()) String.format(getString(R.string.wallet_temporary_disabled_email_phone), e, p)
                    else String.format(getString(R.string.wallet_temporary_disabled), e)
                } else {
                    String.format(getString(R.string.wallet_temporary_disabled_phone), p)
                }
            )
        } else null
        // The expiry line appears only for a non-zero balance with a known expiry date.
        val expireText = if (walletU.current_balance != 0.0) {
            walletU.expire_at?.let { runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault()).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(it) }.getOrNull() }?.let {
                String.format(getString(R.string.wallet_expire_at), SimpleDateFormat("dd/MM/yyyy").format(it))
            }
        } else null

        // History is fetched in the background and merged into the summary when it arrives.
        if (!summaryLoaded) {
            summaryLoaded = true
            loadHistory()
        }
        // The balance gets two decimals and the euro sign in the default locale, so 12.5 shows as
        // 12.50€ or 12,50€. A disabled wallet turns the action into sending an email, which
        // onCharge handles.
        return WalletSummaryState(
            balance = String.format("%.2f\u20AC", walletU.current_balance),
            expire = expireText,
            grayCard = walletU.temporary_disabled,
            warning = disabledHtml,
            buttonText = if (walletU.temporary_disabled) getString(R.string.wallet_temporary_send_email) else getString(R.string.wallet_charge)
        )
    }

    private fun loadHistory() {
        RestClient.getInstance().getWalletHistory(currUser!!.id, object : GenericCallback<List<Receipt>> {
            override fun success(result: List<Receipt>) {
                // Results that arrive after the fragment is detached are dropped, and nothing
                // changes if the summary is gone.
                if (!isAdded) return
                val rows = result.map { walletHistoryRow(it.amount, it.created_at) }
                state.summary?.let { state = state.copy(summary = it.copy(history = rows)) }
            }

            override fun failure(httpError: Int?, error: String?) {
                // A failure after the view is gone stays silent; otherwise an error snackbar shows
                // for 8000 ms.
                val root = rootView ?: return
                TappUtils.showSnackBarError(mAct, root, SNACKBAR_HISTORY_ERROR, R.string.wallet_error_history)
            }
        })
    }

    /**
     * Reports clicks to the hosting activity as user interaction; does nothing once detached.
     */
    private fun interact() = activity?.onUserInteraction()

    /**
     * Action of the summary card, ignored outside the summary. A disabled wallet gets an email
     * request and a toast and stays put; any other wallet moves to the amount tiles.
     */
    internal fun onCharge() {
        interact()
        val summary = state.summary ?: return
        if (mWalletU != null && mWalletU!!.temporary_disabled) {
            state = state.copy(summary = summary.copy(buttonVisible = true))
            Toast.makeText(context, R.string.wallet_temporary_disabled_email_sent, Toast.LENGTH_LONG).show()
            RestClient.getInstance().postWalletEmail(CurrentUser.getInstance()!!.id)
        } else {
            state = state.copy(step = WalletStep.AMOUNTS)
        }
    }

    internal fun onTile(tile: WalletTile) {
        interact()
        // Disabled tiles block wallet top-ups with the maximum-limit snackbar; in giftcard mode
        // the flag is ignored.
        if (tile.disabled && !giftcard) {
            rootView?.let { Snackbar.make(it, getString(R.string.wallet_limit_max), Snackbar.LENGTH_LONG).show() }
            return
        }
        onClickAmount(tile.amount)
    }

    private fun onClickAmount(amount: Int) {
        // Users barred from benefits cannot charge: the dialog closes and the set-email dialog
        // opens instead.
        if (currUser!!.isBenefits_disallawed) {
            dismiss()
            TappUtils.getInstance().showSetEmailDialog(requireActivity() as TappActivity, true)
            return
        }
        // -1 marks the custom-amount tile. The number dialog collects the value and returns it
        // through the user's profile callback as a string, which is parsed and confirmed; a
        // failure leaves the page on AMOUNTS.
        if (amount == -1) {
            NumberDialog.newInstance(if (giftcard) "giftcard" else "wallet").show(mAct!!.supportFragmentManager, "fragment_number_wallet")
            currUser!!.setProfileCallback(object : GenericCallback<Any?> {
                override fun success(result: Any?) = startConfirm((result as String).toInt())
                override fun failure(httpError: Int?, error: String?) = Unit
            })
        } else {
            startConfirm(amount)
        }
    }

    /**
     * A wallet top-up is sent to the customer side at once and waits on a countdown, not
     * cancelable; a giftcard goes through startWaitingGiftcardConfirm. Both play the launch sound
     * and remember the amount.
     */
    private fun startConfirm(amount: Int) {
        if (!giftcard) {
            state = state.copy(step = WalletStep.CONFIRM, confirm = WalletConfirmState(
                title = String.format(getString(R.string.wallet_ask_title), amount),
                description = getString(R.string.subscription_ask_desc),
                image = WalletImage.SPINNING_HOURGLASS,
                countdown = WalletCountdown()
            ))
            TabletDataHandler.getInstance(mAct!!).sendWalletRequest(amount)
            setCancelable(false)
            startTimer()
        } else {
            giftcardAmount = amount
            startWaitingGiftcardConfirm()
        }
        play(R.raw.giftcard_launch)
        mLastAmountRequest = amount
    }

    /**
     * 40000 ms at 1000 ms per tick gives about 40 ticks, each adding one to progress and
     * refreshing the text. qrMode is fixed when the timer starts and picks which countdown is
     * updated.
     */
    private fun startTimer() {
        val qrMode = giftcardPost != null && StatusManager.isNfc.value != true
        val previousTimer = countDownTimer
        // A running timer is cancelled and its progress reset, so a second wait (NFC or QR) starts
        // from zero instead of continuing.
        if (previousTimer != null) {
            previousTimer.cancel()
            // reset countdown progress
            state = if (qrMode) state.copy(qrCountdown = state.qrCountdown.copy(progress = 0))
            else state.copy(confirm = state.confirm.copy(countdown = state.confirm.countdown?.copy(progress = 0)))
        }
        countDownTimer = object : CountDownTimer(40000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val text = walletCountdownText(millisUntilFinished)
                val cd = if (qrMode) state.qrCountdown else state.confirm.countdown
                // Once showSending or showError clears the countdown, ticks stop changing state.
                if (cd == null) return
                val updated = cd.copy(progress = cd.progress + 1, time = text)
                state = if (qrMode) state.copy(qrCountdown = updated)
                else state.copy(confirm = state.confirm.copy(countdown = updated))
            }

            // The timeout message depends on the flow: wallet, giftcard waiting for a tap, or
            // giftcard waiting for a QR scan without NFC. Nothing shows if the dialog is hidden.
            override fun onFinish() {
                if (isVisible) {
                    val errorId = if (giftcardPost != null) {
                        if (StatusManager.isNfc.value != true) R.string.error_timeout_giftcard_wonfc
                        else R.string.error_timeout_giftcard
                    } else R.string.error_timeout
                    showError(errorId)
                }
            }
        }.start()
    }

    /**
     * Runs on every dismissal path. unregisterReceiver throws for a receiver that is not
     * registered, so each call is wrapped in runCatching and a repeated dismissal does not crash;
     * finally the customer side is told the transaction is closed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        handler.removeCallbacksAndMessages(null)
        runCatching { mAct?.unregisterReceiver(walletPostReceiver) }
        runCatching { mAct?.unregisterReceiver(walletErrorReceiver) }
        runCatching { mAct?.unregisterReceiver(giftcardNfcReceiver) }
        countDownTimer?.cancel()
        cameraProvider?.unbindAll()
        TabletDataHandler.getInstance(mAct!!).sendData(Gson().toJson(CloseTransaction(true)))
    }

    /**
     * On every resume the window takes three quarters of the display width and its full height; a
     * 1920 px wide display gives a 1440 px dialog.
     */
    override fun onResume() {
        super.onResume()
        val window = dialog!!.window!!
        val size = Point()
        window.windowManager.defaultDisplay.getSize(size)
        val width = size.x
        val height = size.y
        window.setLayout((width * 0.75).toInt(), height)
    }

    /**
     * Entered when the giftcard post arrives without a pass. With NFC the confirm view asks for a
     * card tap; without it the QR step appears with a fresh countdown, and its preview then
     * triggers setCamera. The user's giftcard-waiting flag stays set until a card or code is read.
     */
    private fun startWaitingNfc() {
        setCancelable(false)
        startTimer()
        if (StatusManager.isNfc.value == true) {
            state = state.copy(step = WalletStep.CONFIRM, confirm = state.confirm.copy(
                title = getString(R.string.wallet_giftcard_ask_title),
                description = getString(R.string.wallet_giftcard_ask_desc),
                image = WalletImage.GIFTCARD_TAP
            ))
        } else {
            state = state.copy(step = WalletStep.QR, qrCountdown = WalletCountdown())
        }
        CurrentUser.getInstance()!!.setGiftcard_waiting(true)
        play(R.raw.giftcard_to_tapp)
    }

    /**
     * Camera objects for the QR step, built only once the page supplies a PreviewView; a non-null
     * camera marks an existing binding.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var camera: Camera? = null
    private var previewView: PreviewView? = null
    private var cameraSelector: CameraSelector? = null
    private var qrCodeAnalyzer: QrCodeAnalyzer? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * One countdown shared by every wait; startTimer replaces it and onDismiss cancels it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Never cleared, so a code already handled is not sent again while this dialog lives.
     */
    private var lastText: String? = null // simple duplicate filtering

    /**
     * Shows the giftcard confirmation with a countdown and sends the request with no pass; the
     * reply comes through WalletPostReceiver.
     */
    private fun startWaitingGiftcardConfirm() {
        state = state.copy(step = WalletStep.CONFIRM, confirm = WalletConfirmState(
            title = String.format(getString(R.string.giftcard_ask_title), giftcardAmount!!),
            description = getString(R.string.subscription_ask_desc),
            image = WalletImage.SPINNING_HOURGLASS,
            countdown = WalletCountdown()
        ))
        startTimer()
        TabletDataHandler.getInstance(mAct!!).sendGiftcardRequest(giftcardAmount, null)
    }

    /**
     * Does nothing while a camera is bound. The provider is obtained asynchronously and the camera
     * started on the main executor; a failed future is rethrown as a RuntimeException.
     */
    private fun setCamera() {
        if (camera != null) return
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                startCamera()
            } catch (e: ExecutionException) {
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * Builds a front-camera preview and an analysis use case that keeps only the latest frame,
     * dropping frames while the analyzer is busy, at 16:9 with automatic fallback. Every barcode
     * in a frame goes to handleResult.
     */
    private fun startCamera() {
        val pv = previewView ?: return
        preview = Preview.Builder().build()
        cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()
        preview!!.setSurfaceProvider(pv.surfaceProvider)
        qrCodeAnalyzer = QrCodeAnalyzer { barcodes, imageProxy ->
            for (barcode in barcodes) {
                handleResult(barcode.rawValue, imageProxy)
            }
        }
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .build()
        imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setResolutionSelector(resolutionSelector)
            .build()
        startCameraAnalysis()
    }

    /**
     * Analysis runs on the shared single-thread executor; binding to this fragment's lifecycle
     * stops the camera when the fragment is destroyed.
     */
    private fun startCameraAnalysis() {
        imageAnalysis!!.setAnalyzer(AppExecutors.singleThreadExecutor, qrCodeAnalyzer!!)
        if (cameraSelector != null) {
            camera = cameraProvider!!.bindToLifecycle(this, cameraSelector!!, preview, imageAnalysis)
        }
    }

    /**
     * Null or repeated codes are ignored. A new code plays the scan sound, clears the waiting
     * flag, unbinds the camera and resends the giftcard request with the code as a card pass.
     */
    private fun handleResult(text: String?, imageProxy: ImageProxy) {
        if (text != null && text != lastText) {
            lastText = text
            play(R.raw.qrcode_sound)
            CurrentUser.getInstance()!!.setGiftcard_waiting(false)
            cameraProvider?.unbindAll()
            camera = null
            showSending(true)
            TabletDataHandler.getInstance(mAct!!).sendGiftcardRequest(giftcardAmount, Pass(null, text, "card"))
        }
    }

    /**
     * Puts the confirm view into processing with no description or countdown. withWait shows the
     * hourglass; false keeps the current image, so an NFC tap keeps the card picture.
     */
    private fun showSending(withWait: Boolean) {
        state = state.copy(step = WalletStep.CONFIRM, confirm = state.confirm.copy(
            description = null,
            image = WalletImage.HOURGLASS.takeIf { withWait } ?: state.confirm.image,
            sending = true,
            countdown = null
        ))
    }

    /**
     * Stops the camera and clears the countdown so timer ticks no longer change state, then
     * dismisses after 7000 ms even if state is already saved.
     */
    internal fun showError(idError: Int) {
        // keep the giftcard tap image if it was already shown
        val giftcardNfc = state.confirm.image == WalletImage.GIFTCARD_TAP
        countDownTimer?.cancel()
        cameraProvider?.unbindAll()
        camera = null
        state = state.copy(step = WalletStep.CONFIRM, confirm = state.confirm.copy(
            title = getString(idError),
            description = null,
            image = if (giftcardNfc) WalletImage.GIFTCARD_TAP else WalletImage.NONE,
            sending = false,
            countdown = null
        ))
        handler.postDelayed({ this.dismissAllowingStateLoss() }, ERROR_DISMISS_DELAY)
    }

    /**
     * Uses the application context so playback does not hold the fragment; the player releases
     * itself when done, and a missing context or failed create skips the sound.
     */
    private fun play(idSound: Int) {
        val appContext = context?.applicationContext ?: return
        val mediaPlayer = MediaPlayer.create(appContext, idSound) ?: return
        mediaPlayer.setOnCompletionListener { mp: MediaPlayer ->
            mp.release()
        }
        mediaPlayer.start()
    }

    /**
     * Final success view: only title and image, toast flagged, prize sound, dismissal after 6000
     * ms, and the activity is told the wallet was handled.
     */
    private fun showPurchased(title: String, image: WalletImage) {
        state = state.copy(step = WalletStep.CONFIRM, confirm = WalletConfirmState(
            title = title,
            image = image
        ))
        play(R.raw.prize_1)
        handler.postDelayed({ this.dismissAllowingStateLoss() }, SUCCESS_DISMISS_DELAY)
        (mAct as TappActivity).handleWallet(true)
    }

    override fun getTheme(): Int = R.style.AnimatedDialogWallet

    companion object {
        fun newInstance(): WalletRequest {
            return WalletRequest()
        }
    }

    /**
     * Ignored once the activity is destroyed or the dialog hidden. A giftcard error code 409 gets
     * the NFC-specific message; any other code, including a missing one (-1), gets the generic
     * denial.
     */
    inner class WalletErrorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (mAct == null || mAct!!.isDestroyed) return
            if (!isVisible) return
            val errorCode = intent.getIntExtra("error_code", -1)
            var errorId = if (giftcard) R.string.error_deny_giftcard else R.string.error_deny
            if (giftcard && errorCode == 409) errorId = R.string.error_giftcard_nfc
            showError(errorId)
        }
    }

    inner class WalletPostReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Stored before the UI work so startTimer and the timeout message can tell whether a
            // giftcard post arrived.
            giftcardPost = intent.getSerializableExtra("giftcard") as WalletGiftcardPost?
            mAct!!.runOnUiThread {
                // A wallet top-up, or a giftcard that already carries a pass, is complete; a
                // giftcard without a pass moves on to waiting for a card.
                countDownTimer?.cancel()
                if (!giftcard) {
                    showPurchased(String.format(getString(R.string.wallet_purchased), mLastAmountRequest), WalletImage.OK)
                } else {
                    if (giftcardPost!!.pass == null) {
                        startWaitingNfc()
                    } else {
                        showPurchased(String.format(getString(R.string.wallet_giftcard_purchased), mLastAmountRequest), WalletImage.GIFTCARD_CHECK)
                    }
                }
            }
        }
    }

    inner class GiftcardNFCReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignored without a current user or a pass, or once the dialog is no longer shown;
            // otherwise the waiting flag is cleared and the giftcard request is resent with the
            // read pass.
            mAct!!.runOnUiThread {
                val pass = intent.getSerializableExtra("pass") as Pass?
                if (CurrentUser.getInstance() != null && pass != null) {
                    if (!isAdded || !isVisible) return@runOnUiThread
                    Logger.info("GiftcardNFCReceiver")
                    CurrentUser.getInstance()!!.setGiftcard_waiting(false)
                    showSending(false)
                    TabletDataHandler.getInstance(mAct!!).sendGiftcardRequest(giftcardAmount, pass)
                }
            }
        }
    }
}
