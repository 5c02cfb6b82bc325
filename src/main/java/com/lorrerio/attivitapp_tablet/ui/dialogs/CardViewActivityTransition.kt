/*
 * Shows a full-screen, transparent card animation for a redeemed prize, promo or right, then
 * closes itself with a result code. onCreate reads the item from Intent extras, picks the mode,
 * title, image and colours, and builds a Compose state that two coroutines update: one loads the
 * card image, the other starts the exit animation and then finishes on timeout. A checkin callback
 * is registered with the Application for the activity's lifetime and removed in onDestroy. All
 * normal exits go through finishWith, whose done flag ensures that only the first exit sets the
 * result.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.AttivitApplication
import com.lorrerio.attivitapp_tablet.CheckinCallback
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.PrizePost
import com.lorrerio.restlibrary.model.PromoPost
import com.lorrerio.restlibrary.model.ReceiptResponse
import com.lorrerio.restlibrary.model.Right
import com.lorrerio.restlibrary.model.RightRedeemed
import com.lorrerio.restlibrary.model.Socket.CloseTransaction
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import kotlinx.coroutines.delay

class CardViewActivityTransition : AppCompatActivity() {
    /**
     * onClose and onStayReceipt set result -2 and call finish directly, bypassing finishWith, its
     * done flag and the exit transition. onPrizeCancelled finishes without setting any result. The
     * other events are ignored.
     */
    private val checkinCallback = object : CheckinCallback {
        override fun onCoinsPressed() {}
        override fun onClose(close: CloseTransaction) {
            setResult(-2)
            finish()
        }
        override fun onPrizeSent(prizePost: PrizePost?, promoPost: PromoPost?, rightRedeemed: RightRedeemed?) {}
        override fun onStayReceipt(close: CloseTransaction) {
            setResult(-2)
            finish()
        }
        override fun onReceiptReceived(receiptResponse: ReceiptResponse?) {}
        override fun onPrizeCancelled(prizePost: PrizePost) { finish() }
    }
    private var prizePost: PrizePost? = null
    private var promoPost: PromoPost? = null
    private var right: Right? = null
    /**
     * Shared by the timeout coroutine and both route callbacks, so that whichever fires first
     * decides the result.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // 1. Configura la finestra (transizioni di contenuto e schermo intero) PRIMA del super.onCreate()
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        // Android requires requestFeature to run before any content is set, which is why this
        // setup precedes super.onCreate and setContent.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        super.onCreate(savedInstanceState)

        // Without a current user the activity finishes before reading extras or registering the
        // callback.
        val currentUser = CurrentUser.getInstance() ?: run { finish(); return }

        // 2. Legge i dati passati via Intent
        prizePost = intent.getSerializableExtra(PRIZE_PARAM) as PrizePost?
        promoPost  = intent.getSerializableExtra(PROMO_PARAM) as PromoPost?
        right      = intent.getSerializableExtra(RIGHT_PARAM) as Right?

        // 3. Finestra trasparente
        window.decorView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.attributes.format = PixelFormat.TRANSLUCENT

        // 4. Registra il callback di checkin nell'Application
        (application as AttivitApplication).addCheckinCallback(checkinCallback)

        // 5. Dati del negozio corrente
        val shop = StatusManager.currentShopData.value!!
        // Uses the prize converted from the PrizePost when present, otherwise the promo's product,
        // and is null when neither extra was passed.
        val selectedPrize =
            (prizePost?.let { CurrentShop.Factory.getPrizeFromPrizePost(it) }
                ?: promoPost?.product)
        val isRightMode = right != null
        // A right always wins. With no right, a PrizePost means prize mode, and only a PromoPost
        // means promo mode. With no extras at all it is prize mode with a null selectedPrize.
        // Right mode therefore uses the promo action text.
        val isPrizeMode = !isRightMode && (prizePost != null || promoPost == null)

        // 6. Testo dell'azione in base al tipo di transazione
        val actionText = getString(
            if (isPrizeMode) R.string.prize_get
            else R.string.action_promo_text_transition
        )
        // Falls back to an empty title when the right or prize has no name.
        val cardTitle = (if (isRightMode) right?.title else selectedPrize?.getName(this)) ?: ""
        val imgUrl    = if (isRightMode) right?.image_url else selectedPrize?.image_url
        val customTheme   = shop.custom_theme
        val standalone  = shop.isStandaloneDevice
        // For example, standalone devices get 30 000 ms before closing and other devices 10 000
        // ms.
        val timeout   = if (standalone) TIMEOUT_STANDALONE else TIMEOUT
        
        // Immagine di copertina del premio, caricata subito
        val coverDrawable = shop.getCoverPrizeDrawable(this)
        // Converted once, outside composition, so recompositions reuse the same bitmap.
        val coverImage = coverDrawable.asImageBitmap()

        setContent {
            LorrerioTheme {
                // remember builds the initial state only on first composition, so later changes
                // replace it through copy.
                var state by remember {
                    val congrats = String.format(getString(R.string.tapp_congrats), currentUser.first_name)
                    val (primary, secondary) = if (customTheme != null) {
                        Color(customTheme.primaryColorInt) to Color(customTheme.secondaryColorInt)
                    } else {
                        // Without a shop custom theme, the app's orange and dark orange are used
                        // as the primary and secondary colours.
                        Color(ContextCompat.getColor(this@CardViewActivityTransition, R.color.orange_lorrerio)) to
                        Color(ContextCompat.getColor(this@CardViewActivityTransition, R.color.orange_lorrerio_dark))
                    }
                    mutableStateOf(
                        CardViewTransitionState(
                            greeting     = congrats,
                            actionText  = actionText,
                            title       = cardTitle,
                            barColor    = primary,
                            barFillColor  = secondary,
                            timeoutMillis  = timeout,
                        )
                    )
                }

                // Carica l'immagine della scheda e la inserisce nello stato
                LaunchedEffect(imgUrl) {
                    // Only a successful load touches the state. A null or empty URL, or a failed
                    // load, leaves cardImage unset.
                    loadImage(imgUrl)?.let {
                        state = state.copy(prizeImage = it)
                    }
                }

                // Dopo un breve ritardo avvia l'animazione, poi chiude allo scadere del timeout
                LaunchedEffect(Unit) {
                    // Timeline: animateOut turns on at 400 ms and the activity closes as cancelled
                    // at 400 + timeout ms (10 400 ms by default). If the user closes earlier, done
                    // makes this call a no-op.
                    delay(TIMER_START_DELAY)
                    state = state.copy(timerStarted = true)
                    delay(timeout)
                    finishWith(Activity.RESULT_CANCELED)
                }

                // Closing from the card reports RESULT_OK, and the route's own timeout reports
                // RESULT_CANCELED, both through finishWith.
                CardViewTransitionRoute(
                    state     = state,
                    cover = coverImage,
                    onShowPrizes   = { finishWith(Activity.RESULT_OK) },
                    onExit = {
                        finishWith(Activity.RESULT_CANCELED)
                    },
                )
            }
        }
    }

    /**
     * Chiude l'activity una sola volta con il risultato indicato, usando la transizione di uscita.
     */
    fun finishWith(resultCode: Int) {
        if (done) return
        done = true

        setResult(resultCode)
        // Plays the exit transition enabled by FEATURE_CONTENT_TRANSITIONS before the activity is
        // finished.
        finishAfterTransition()

    }

    suspend fun loadImage(url: String?): ImageBitmap? {
        // Skips the loader entirely for missing URLs.
        if (url.isNullOrEmpty()) return null
        return AppImages.load(this, url)?.asImageBitmap()
    }

    /**
     * Unregistering here stops the Application from delivering close events to a destroyed
     * activity.
     */
    override fun onDestroy() {
        (application as AttivitApplication).removeCheckinCallback(checkinCallback)
        super.onDestroy()
    }

    companion object {
        private const val TIMER_START_DELAY = 400L
        /**
         * Extra keys that callers use to pass the Serializable right, prize or promo to this
         * activity.
         */
        const val RIGHT_PARAM = "right"
        const val PRIZE_PARAM = "prize"
        const val PROMO_PARAM = "promo"
        private const val TIMEOUT = 10_000L
        private const val TIMEOUT_STANDALONE = 30_000L // 30 secondi per dispositivi standalone
    }
}

/*
 * Shows a card centred on the screen: a plain Android View with a white rounded background fills
 * the area behind CardViewTransitionPage, which receives the state, both callbacks and the cover
 * painter.
 */
@Composable
private fun CardViewTransitionRoute(
    state: CardViewTransitionState,
    cover: ImageBitmap,
    onShowPrizes: () -> Unit,
    onExit: () -> Unit
) {
    // Keyed on cover, so the painter is rebuilt only when a different bitmap is passed.
    val background = remember(cover) { BitmapPainter(cover) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(contentAlignment = Alignment.TopStart) {
            // matchParentSize lets the inner Box take its size from CardViewTransitionPage alone,
            // and the white view then stretches to that size.
            AndroidView(
                factory = { context: Context ->
                    View(context).apply {
                        // Android shared-element transitions pair views by this name.
                        transitionName = "card_view_coins"
                        this.background = GradientDrawable().apply {
                            setColor(android.graphics.Color.WHITE)
                            // Converts 30 dp to pixels, e.g. density 2.0 gives a 60 px radius.
                            cornerRadius = 30f * context.resources.displayMetrics.density
                        }
                    }
                },
                modifier = Modifier.matchParentSize()
            )
            CardViewTransitionPage(
                state = state,
                onShowPrizes = onShowPrizes,
                onExit = onExit,
                cover = background
            )
        }
    }
}
