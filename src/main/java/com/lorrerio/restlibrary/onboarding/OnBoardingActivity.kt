/*
 * Drives a device onboarding wizard as a full-screen Compose pager whose pages come from a step
 * list built once in onCreate, while OnboardingViewModel holds the current step index and progress
 * flag. A connectivity observer switches a NO_INTERNET overlay on and off above the pager, and a
 * WELCOME overlay must be dismissed by a button before the pager shows. The activity closes itself
 * when StatusManager reports the onboarding finished. Lifecycle callbacks track whether it is in
 * the foreground, refresh permission statuses and force full brightness, and the connectivity
 * observer is cancelled at completion or on destroy.
 */
package com.lorrerio.restlibrary.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import com.lorrerio.restlibrary.attivitapp.PermissionsStatusManager
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.onboarding.ui.CompletionBackground
import com.lorrerio.restlibrary.onboarding.ui.OnboardingIntro
import com.lorrerio.restlibrary.onboarding.ui.OnboardingScreen
import com.lorrerio.restlibrary.ui.components.isTabletLayout
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.utils.observe
import com.lorrerio.restlibrary.utils.observeForever
import kotlinx.coroutines.Job

class OnBoardingActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key; start writes it only for a non-blank message, and onCreate reads it
         * back as the initial auth-failure text.
         */
        private const val EXTRA_AUTH_FAILURE_MESSAGE = "extra_auth_failure_message"

        @JvmStatic
        fun start(context: Context, authFailureMessage: String? = null) {
            val intent = Intent(context, OnBoardingActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK clears the task this activity lands in, so onboarding
                // becomes its only activity; NEW_TASK also allows starting it from a non-Activity
                // context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                if (!authFailureMessage.isNullOrBlank()) {
                    putExtra(EXTRA_AUTH_FAILURE_MESSAGE, authFailureMessage)
                }
            }
            context.startActivity(intent)
        }
    }

    private val viewModel: OnboardingViewModel by viewModels()

    // Overlay di intro (welcome / assenza di rete); null = pager visibile.
    private var intro: OnboardingIntro? by mutableStateOf(null)

    // Messaggio di errore di autenticazione ricevuto nell'intent.
    private var authFailureMessage: String? by mutableStateOf(null)

    /**
     * True once connectivity has been seen at any point; it starts from the value read in onCreate
     * and is then only ever set to true, in onInternetChanged.
     */
    private var internetWasAvailable: Boolean = false
    /**
     * Handle of the connectivity subscription, kept so removeInternetObserver can cancel it; null
     * after cancellation.
     */
    private var internetJob: Job? = null
    /**
     * Foreground flag kept by onResume and onPause; onInternetChanged reads it to decide whether
     * to relaunch the activity.
     */
    private var myResumed: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Reset before the observer below is registered, so the finish check for this run starts
        // from false.
        StatusManager.updateIsOnboardingFinished(false)

        // Barre di sistema nascoste; riappaiono temporaneamente con uno swipe.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }

        // A blank extra is treated like a missing one, so the error banner only appears with real
        // text.
        authFailureMessage = intent.getStringExtra(EXTRA_AUTH_FAILURE_MESSAGE)?.takeIf { it.isNotBlank() }

        // A null value, meaning connectivity is not known yet, counts as no internet and so
        // selects the NO_INTERNET overlay.
        internetWasAvailable = StatusManager.isInternetAvailable().value == true
        // Nessun internet → prima schermata dell'intro; altrimenti welcome diretto.
        intro = if (internetWasAvailable) OnboardingIntro.WELCOME else OnboardingIntro.NO_INTERNET

        internetJob = StatusManager.isInternetAvailable().observeForever { available -> onInternetChanged(available == true) }

        // Onboarding terminato → chiude l'activity.
        StatusManager.isOnboardingFinished().observe(this) { finished -> if (finished == true) finish() }

        // Il tasto indietro di sistema è ignorato.
        onBackPressedDispatcher.addCallback(this) { }

        // The list is built once here, so a step added or dropped later, for example after
        // authenticating, does not change the pages until the activity is recreated.
        val steps = buildSteps()
        val isTabletDevice = CurrentDevice.getInstance().device_type == "tablet"
        setContent {
            LorrerioTheme {
                OnboardingContent(steps, isTabletDevice)
            }
        }
    }

    /**
     * Costruisce la lista runtime degli step. Le schermate condizionali ([OnboardingStep.VERIFICATION],
     * [OnboardingStep.FLOATING]) compaiono solo quando servono. Gli intro ([OnboardingIntro]) sono
     * overlay fuori lista.
     */
    private fun buildSteps(): List<OnboardingStep> = buildList {
        // Example: an authenticated tablet gets LOGIN, SHOP_SELECTION, PERMISSIONS, COMPLETION (4
        // pages), while an unauthenticated smartphone gets all 6. The view model's index always
        // points into whichever list was built.
        add(OnboardingStep.LOGIN)
        add(OnboardingStep.SHOP_SELECTION)
        // Verifica solo se non c'è già una sessione autenticata.
        if (!StatusManager.isAuthenticated(this@OnBoardingActivity)) add(OnboardingStep.VERIFICATION)
        // Scheda sopra le app: solo sui telefoni.
        if (CurrentDevice.getInstance().device_type == "smartphone"
        ) add(OnboardingStep.FLOATING)
        add(OnboardingStep.PERMISSIONS)
        add(OnboardingStep.COMPLETION)
    }

    @Composable
    private fun OnboardingContent(steps: List<OnboardingStep>, isTabletDevice: Boolean) {
        val currentStep by viewModel.currentStep.collectAsStateWithLifecycle()
        val showProgress by viewModel.showProgress.collectAsStateWithLifecycle()
        val currentShopData by StatusManager.currentShopData.collectAsStateWithLifecycle()
        // Clamp difensivo dell'indice dello step entro la lista.
        val safeStep = steps[currentStep.coerceIn(steps.indices)]

        val isCompletion = safeStep == OnboardingStep.COMPLETION

        // Al completion non serve più osservare la connessione.
        LaunchedEffect(isCompletion) {
            // Keyed on isCompletion, so it runs again only when that flag changes, and it cancels
            // the connectivity subscription once.
            if (isCompletion) removeInternetObserver()
        }

        // Sfondo del completion: prima cover dello shop corrente (anche assente).
        val preloadedBackground: CompletionBackground? = if (isCompletion) {
            // The background is created even when the shop or its cover list is missing; in that
            // case it holds null.
            CompletionBackground(currentShopData?.images?.cover?.firstOrNull())
        } else null

        // Shared by both overlays. On WELCOME it reveals the pager and clears any auth error; on
        // any other intro, meaning NO_INTERNET, it only opens Wi-Fi settings and leaves the
        // overlay for onInternetChanged to remove.
        val onButtonClick = {
            Utils.playClick(-4, this@OnBoardingActivity)
            if (intro == OnboardingIntro.WELCOME) {
                intro = null
                authFailureMessage = null
            } else {
                // NO_INTERNET → apre le impostazioni WiFi
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        }
        val onDismissAuthFailure = { authFailureMessage = null }
        // Pulsante indietro in header: solo su SHOP_SELECTION e VERIFICATION e senza overlay di intro.
        val showBack = intro == null &&
            (safeStep == OnboardingStep.SHOP_SELECTION || safeStep == OnboardingStep.VERIFICATION)
        // Only the view model changes the step index; the pager follows it through the effect in
        // OnboardingPager.
        val onBack = { viewModel.navigateToPreviousStep() }
        OnboardingScreen(
            intro = intro,
            isTabletDevice = isTabletDevice,
            authFailureMessage = authFailureMessage,
            showProgress = showProgress,
            showBack = showBack,
            completionBackground = preloadedBackground,
            onIntroButton = onButtonClick,
            onBannerClick = onDismissAuthFailure,
            onBack = onBack,
        ) { modifier ->
            OnboardingPager(steps, currentStep, isTabletDevice, modifier)
        }
    }

    @Composable
    private fun OnboardingPager(
        steps: List<OnboardingStep>,
        currentStep: Int,
        isTabletDevice: Boolean,
        modifier: Modifier,
    ) {
        // initialPage uses the step at first composition, so a recreated activity opens on the
        // saved step without animating to it.
        val pagerState = rememberPagerState(initialPage = currentStep) { steps.size }
        // Una pagina può essere attiva solo con l'activity almeno in RESUMED.
        val emitPager = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)

        // Sincronizza il pager con lo step del VM.
        LaunchedEffect(currentStep) {
            // Clamped the same way as safeStep so an out-of-range index cannot break the scroll.
            pagerState.animateScrollToPage(currentStep.coerceIn(steps.indices))
        }

        HorizontalPager(
            state = pagerState,
            modifier = modifier,
        ) { page ->
            // Attiva solo la pagina settled che coincide con lo step del VM.
            val isActivePage = emitPager && page == pagerState.settledPage && page == currentStep
            // Only the routes that take isActivePage are told when they are visible and settled;
            // LOGIN and SHOP_SELECTION render without it.
            when (steps[page]) {
                OnboardingStep.LOGIN -> LoginRoute(viewModel = viewModel)
                OnboardingStep.SHOP_SELECTION ->
                    ShopSelectionRoute(viewModel = viewModel, isTablet = isTabletLayout())
                OnboardingStep.VERIFICATION -> VerificationRoute(viewModel = viewModel, isActive = isActivePage)
                OnboardingStep.FLOATING -> FloatingRoute(viewModel = viewModel, isActive = isActivePage)
                OnboardingStep.PERMISSIONS -> PermissionsRoute(viewModel = viewModel, isActive = isActivePage)
                OnboardingStep.COMPLETION ->
                    CompletionRoute(isTablet = isTabletDevice, isActive = isActivePage)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before the permission refresh, so onInternetChanged sees the activity as in the
        // foreground from here on.
        myResumed = true

        // Aggiorna lo stato dei permessi a ogni ripresa.
        PermissionsStatusManager.updateAllStatuses(this)

        // Luminosità massima mentre l'onboarding è visibile.
        setBrightness(1f)
    }

    override fun onPause() {
        super.onPause()
        // From here onInternetChanged treats the activity as not in the foreground.
        myResumed = false
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no connectivity callback reaches a destroyed
        // activity; a second call after completion does nothing because the job is already null.
        removeInternetObserver()
        super.onDestroy()
    }

    // ─────────────────────────────────────────────────────────────────────
    // Internet
    // ─────────────────────────────────────────────────────────────────────

    private fun onInternetChanged(available: Boolean) {
        // When connectivity returns, only the NO_INTERNET overlay is cleared, so a WELCOME overlay
        // still waiting for its button stays on screen.
        if (available) {
            if (intro == OnboardingIntro.NO_INTERNET) {
                intro = null
                authFailureMessage = null
                // Riapre l'onboarding se la rete non c'era mai stata e l'activity non è in primo piano.
                if (!internetWasAvailable && !myResumed) {
                    startActivity(Intent(this@OnBoardingActivity, OnBoardingActivity::class.java))
                }
            }
            internetWasAvailable = true
        } else {
            // Losing connectivity covers any current screen, the WELCOME overlay included, until
            // it returns.
            intro = OnboardingIntro.NO_INTERNET
        }
    }

    private fun removeInternetObserver() {
        // Cancelling and then nulling makes this idempotent, since it is called both at completion
        // and in onDestroy.
        internetJob?.cancel()
        internetJob = null
    }

    private fun setBrightness(screenBrightnessValue: Float) {
        // Assigning attributes again is what makes the window apply the change; 1f is full
        // brightness for this window only.
        window.attributes = window.attributes.apply { screenBrightness = screenBrightnessValue }
    }
}
