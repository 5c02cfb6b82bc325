/*
 * Runs the tablet sign-up screen. A Compose page shows the current step of a SignUpFlow inside a
 * fragment container, next to a custom on-screen keyboard, and this activity moves between the
 * steps, drives the keyboard and calls RestClient. Navigation goes through nextStep and goTo:
 * onStepChanged updates the observed title and step state, then showStep swaps the fragment. A
 * phone or email lookup either continues on a 404 or merges into an existing account, through a
 * giftcard call or a confirmation dialog. Every success ends in signUpSuccess, which opens
 * TappActivity, while errors show an eight-second snackbar whose dismissal closes the screen.
 */
package com.lorrerio.attivitapp_tablet.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.util.Patterns
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.ComponentDialog
import androidx.activity.compose.setContent
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.communications.TabletDataHandler
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpChooseFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpNameFragment
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GiftcardPass
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.restlibrary.model.RegisterTablet
import com.lorrerio.restlibrary.model.ReplacePass
import com.lorrerio.restlibrary.model.Socket.AutoConv
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Logger
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.view.Keyboard
import com.lorrerio.restlibrary.view.KeyboardView
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.Rotation
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Size
import nl.dionsegijn.konfetti.xml.KonfettiView
import nl.dionsegijn.konfetti.core.models.Shape
import java.util.concurrent.TimeUnit

class SignUpActivity : BaseActivity() {
    /**
     * Holds the ordered steps and the current index. It is built in onCreate before any navigation
     * call reads it.
     */
    private lateinit var flow: SignUpFlow
    /**
     * Step index shifted by one when the phone step is skipped, so the value 3 marks the same form
     * step in both flows. Only the timeout logic reads it.
     */
    private var mStep = 0
    /**
     * True when the current user already has a phone. It removes the phone step from the flow and
     * shifts mStep by one.
     */
    var fromQrCodePhone = false

    // Custom keyboards
    private lateinit var keyboardView: KeyboardView
    /**
     * Second keyboard view, holding the email domain shortcuts. keyboardMode chooses which of the
     * two views the Compose page shows.
     */
    private lateinit var keyboardBig: KeyboardView
    /**
     * Set by inputChoosen once phone or email is picked on the choose fragment. While it is set,
     * onExit returns to the choice instead of closing the screen.
     */
    private var mInputChoosen = false
    /**
     * These listeners are built in handleKeyboard and attached by step fragments to their fields
     * so the fields drive the custom keyboard. They stay null until onCreate has called
     * handleKeyboard.
     */
    var focusListener: View.OnFocusChangeListener? = null
    var emailFocusListener: View.OnFocusChangeListener? = null
    var clickListener: View.OnClickListener? = null
    var touchListener: View.OnTouchListener? = null
    var actionMode: ActionMode.Callback? = null
    var dayFocusChangeListener: View.OnFocusChangeListener? = null
    var monthFocusChangeListener: View.OnFocusChangeListener? = null
    var yearFocusChangeListener: View.OnFocusChangeListener? = null

    private lateinit var container: FragmentContainerView
    /**
     * Step currently in the container, compared by identity so showStep never replaces a fragment
     * with the fragment of the same step.
     */
    private var shownStep: SignUpStep? = null

    /**
     * Compose-observed state. Assigning any of these recomposes SignUpPage, which is how the
     * activity changes the title, stepper, panels, confetti and keyboard.
     */
    private var currentStep by mutableIntStateOf(0)
    private var titleRes by mutableIntStateOf(R.string.signup_title)
    private var stepperVisible by mutableStateOf(true)
    private var giftcard by mutableStateOf<SignUpGiftcardState?>(null)
    private var welcome by mutableStateOf<SignUpWelcomeState?>(null)
    private var confettiParty by mutableStateOf<Party?>(null)
    /**
     * NONE hides the keyboard slot, MAIN shows keyboardView and DOMAINS shows keyboardBig.
     */
    private var keyboardMode by mutableStateOf(KeyboardMode.NONE)

    // BroadcastReceiver
    private val mErrorReceiver = object : BroadcastReceiver() {
        // Any ACTION_ERROR broadcast is handled like a failed registration.
        override fun onReceive(context: Context, intent: Intent) {
            signuPFail()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered as not exported, so only broadcasts from this app arrive. onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, mErrorReceiver, IntentFilter("ACTION_ERROR"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // A phone already on the user means it came in by phone, so the flow below skips asking
        // for it.
        fromQrCodePhone = CurrentUser.getInstance()?.phone != null
        flow = SignUpFlow(
            birthdayStep = (StatusManager.getCurrentShopData().value as CurrentShop).`is_birthday_onsignup` == true,
            fromPhone = fromQrCodePhone,
        )
        // Runs after flow exists and before setContent, so the first frame already has the right
        // title and step number.
        onStepChanged()
        // Must run before setContent because the keyboard slot reads keyboardView and keyboardBig,
        // which are lateinit.
        handleKeyboard()
        handleGiftcard()
        val coins = PayFirstFlow.current?.coins
        // Uses the shop's custom strong color when a custom theme is set, otherwise a fixed color
        // resource.
        val customPrimary = (StatusManager.getCurrentShopData().value as CurrentShop).`custom_theme`?.strongColorInt
            ?: resources.getColor(R.color.orange_lorrerio)

        setContent {
            LorrerioTheme {
                // The card slot's factory stores its FragmentContainerView in container and posts
                // the first showStep(false). Fragments can only be placed once the container with
                // its id is attached.
                SignUpPage(
                    title = stringResource(titleRes),
                    stepCount = flow.steps.size,
                    currentStep = currentStep,
                    stepperVisible = stepperVisible,
                    onExit = { onExit() },
                    form = { m -> AndroidView(factory = { ctx -> FragmentContainerView(ctx).apply { id = R.id.sign_up_container; container = this; post { showStep(false) } } }, modifier = m) },
                    keyboard = { m ->
                        Column(modifier = m, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // The keyboard views are created once and reused. detached removes
                            // them from any earlier parent first, because a View can have only one
                            // parent when AndroidView runs the factory again.
                            when (keyboardMode) {
                                KeyboardMode.MAIN -> AndroidView(factory = { detached(keyboardView) }, modifier = Modifier.fillMaxWidth())
                                KeyboardMode.DOMAINS -> AndroidView(factory = { detached(keyboardBig) }, modifier = Modifier.fillMaxWidth())
                                KeyboardMode.NONE -> {}
                            }
                        }
                    },
                    stepColor = Color(customPrimary),
                    giftcard = giftcard,
                    onGiftcardAlready = { onGiftcardAlready() },
                    onGiftcardSignUp = { giftcard = null },
                    welcome = welcome,
                    confetti = { m -> AndroidView(factory = { KonfettiView(it) }, modifier = m, update = { view -> confettiParty?.let { view.start(it) } }) },
                    payFirstCoins = coins,
                )
            }
        }
    }

    /**
     * Removes the view from its current parent, if any, so it can be attached again.
     */
    private fun detached(view: View): View { (view.parent as? ViewGroup)?.removeView(view); return view }

    /* --- Navigation --- */

    val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.sign_up_container)

    /**
     * Back or exit button. It goes back one step when not on the first step. On the first step
     * with an input chosen, it returns the choose fragment to its choice view. Otherwise it closes
     * the screen. A failed cast only prints the stack trace, and mInputChoosen is still reset.
     */
    internal fun onExit() {
        if (flow.current > 0) {
            goTo(flow.current - 1)
            return
        }
        if (mInputChoosen) {
            try {
                val chooseFragment = currentFragment as SignUpChooseFragment
                chooseFragment.showChoose()
            } catch (e: ClassCastException) {
                e.printStackTrace()
            }
            mInputChoosen = false
            return
        }
        finishAndStuff()
    }

    /**
     * The user confirmed an existing account for the giftcard. This hides the giftcard panel and
     * the stepper, changes the title, and marks the user merged, which failField later reads to
     * turn a 404 into an error.
     */
    internal fun onGiftcardAlready() {
        giftcard = null
        titleRes = R.string.giftcard_autoconv_email_title
        CurrentUser.getInstance()!!.setMerged(true)
        stepperVisible = false
    }

    /**
     * Acts only when there is a current user with a wallet. It stores the wallet on the shop,
     * which userMergin and failField check, plays a sound and builds the giftcard panel text.
     */
    private fun handleGiftcard() {
        val user = CurrentUser.getInstance() ?: return
        val wallet = user.wallet ?: return
        (StatusManager.getCurrentShopData().value as CurrentShop).user_giftcard = wallet
        MediaPlayer.create(this, R.raw.giftcard_tapp)?.apply { setOnCompletionListener { it.release() }; start() }

        var text = getString(R.string.giftcard_welcome)
        val createdBy = wallet.gitcard_created_by
        if (createdBy != null) {
            // Whole balances are shown without decimals. A balance of 25.0 swaps the %.2f
            // placeholder for %d and prints 25, while 12.5 keeps %.2f and prints 12.50. Without a
            // creator, the resource string is used unformatted.
            if (wallet.current_balance % 1 == 0.0) {
                text = text.replace("%.2f", "%d")
                text = String.format(text, createdBy.getFirst_name(), wallet.current_balance.toInt())
            } else {
                text = String.format(text, createdBy.getFirst_name(), wallet.current_balance)
            }
        }
        giftcard = SignUpGiftcardState(text)
    }

    /**
     * If the screen closes with no current user, an AutoConv(false) message is sent as JSON
     * through TabletDataHandler.
     */
    override fun onDestroy() {
        super.onDestroy()
        if(CurrentUser.getInstance() == null) {
            TabletDataHandler.getInstance(this).sendData(Gson().toJson(AutoConv(false)))
        }

        unregisterReceiver(mErrorReceiver)
    }

    /**
     * Restarts the inactivity countdown. Removing the pending runnable first leaves only one
     * timeout armed.
     */
    override fun setTimeout(timeout:Long) {
        mHandler.removeCallbacks(timeoutRunnable)
        mHandler.postDelayed(timeoutRunnable, timeout)
    }
    public override fun onResume() {
        super.onResume()
        // Arms the default 30 s timeout each time the screen comes to the front.
        mHandler.postDelayed(timeoutRunnable, TIMEOUT)
    }


    /**
     * nextStep calls this on the last step instead of navigating. It sets confettiParty and
     * welcome, which the Compose page observes to show the welcome panel and coin confetti, and
     * plays a sound after 1.5 s. It does not finish the activity.
     */
    private fun onCompleted() {
        // Coin-shaped confetti for the welcome screen
        val resources = resources
        val shopData = StatusManager.getCurrentShopData().value as CurrentShop
        val coinDrawable = shopData.getCoinDrawable(this)
        val granelli = Shape.DrawableShape(BitmapDrawable(resources, coinDrawable), false)
        // Emits one coin per second, up to 35, spread across the whole top edge (relative x from
        // 0.0 to 1.0). The coins fall at angle 90, start after a 1000 ms delay and are drawn 96
        // units wide.
        confettiParty = Party(
            angle = 90,
            spread = 1,
            speed = 1f,
            maxSpeed = 6f,
            damping = 1f,
            size = listOf(Size(96)),
            shapes = listOf(granelli),
            position = Position.Relative(0.0, 0.0)
                .between(Position.Relative(1.0, 0.0)),
            delay = 1000,
            rotation = Rotation(true, 0.4f, 0.8f, 4f, 0f),
            emitter = Emitter(1L, TimeUnit.SECONDS).max(35)
        )
        // Looks up the first name in mApp.name_list. A match whose gender_list entry is "F" picks
        // the _f strings. A name that is not found (index -1) or is null gets the _m strings.
        val index = mApp.name_list.indexOf(CurrentUser.getInstance()?.first_name)
        val welcomeText: String; val coinsText: String
        if (index > -1 && mApp.gender_list[index] == "F") {
            welcomeText = String.format(getString(R.string.signup_welcome_f), CurrentUser.getInstance()?.first_name)
            coinsText = getString(R.string.signup_ready_coins_f)
        } else {
            welcomeText = String.format(getString(R.string.signup_welcome_m), CurrentUser.getInstance()?.first_name)
            coinsText = getString(R.string.signup_ready_coins_m)
        }
        welcome = SignUpWelcomeState(welcomeText, coinsText)
        mHandler.postDelayed({ MediaPlayer.create(this@SignUpActivity, R.raw.welcome_1)?.apply { setOnCompletionListener { it.release() }; start() } }, 1500L)
    }

    private fun onStepChanged() {
        // currentStep drives the stepper, and mStep drives the timeout.
        currentStep = flow.current
        mStep = flow.current
        if (fromQrCodePhone)
            mStep++
        titleRes = flow.step.title
        // Example: with the phone step skipped, flow index 2 gives mStep 3, which arms the longer
        // TIMEOUT_AFTER_FORM. Without skipping, index 3 does the same.
        if (mStep == 3) {
            setTimeout(TIMEOUT_AFTER_FORM)
        }
    }

    /**
     * Replaces the container's fragment with a new fragment for the flow's current step. backward
     * chooses the slide direction.
     */
    private fun showStep(backward: Boolean) {
        // Does nothing until the Compose card factory has set container. The factory's posted call
        // then shows the first step.
        if (!::container.isInitialized) return
        if (shownStep === flow.step) return
        val tx = supportFragmentManager.beginTransaction().setReorderingAllowed(true)
        // The first fragment appears without animation. Later swaps slide in from the left when
        // going back and from the right when going forward.
        if (shownStep != null) {
            if (backward) tx.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
            else tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        // commitAllowingStateLoss lets the swap go through even after the state is saved, since
        // steps can change from network callbacks.
        tx.replace(R.id.sign_up_container, flow.step.newFragment()).commitAllowingStateLoss()
        shownStep = flow.step
    }

    /**
     * backward is computed before flow.goTo moves the index. If the flow rejects the index, no
     * state or fragment changes.
     */
    private fun goTo(index: Int) {
        val backward = index < flow.current
        if (!flow.goTo(index)) return
        onStepChanged()
        showStep(backward)
    }

    fun nextStep() {
        // On the last step, the welcome screen is shown instead of moving past the end.
        if (flow.isLast) onCompleted() else goTo(flow.current + 1)
    }

    /**
     * Public entry for fragments to jump to a step by index, with the same checks as goTo.
     */
    fun goToStep(step: Int) = goTo(step)

    fun inputChoosen() { mInputChoosen = true }

    /**
     * Searches for an existing user by phone. If one is found, the accounts are merged. A failure
     * goes to failField, where a 404 means the phone is new and the flow continues.
     */
    fun phoneInserted(phone: String) {
        RestClient.getInstance().getSearchUserByPhone(phone,true, object: GenericCallback<CurrentUser> {
            override fun success(user: CurrentUser) {
                Logger.info("User already exists")
                userMergin(phone, user)
            }
            override fun failure(error_code: Int?, message: String?) {
                failField(error_code)
            }
        })
    }

    /**
     * Checks the format with Patterns.EMAIL_ADDRESS before calling the server. The cast assumes
     * the choose fragment is current.
     */
    fun emailInserted(email: String) {
        val fragment = currentFragment as SignUpChooseFragment
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            fragment.emailError()
            return
        }
        fragment.showLoading()
        RestClient.getInstance().getSearchUserByEmail(email, true, object: GenericCallback<CurrentUser> {
            override fun success(user: CurrentUser) {
                Logger.info("User already exists")
                // Copies the found account's will_replace_pass onto the local user, so the dialog
                // in userMergin can show it.
                CurrentUser.getInstance()!!.setIsWill_replace_pass(user.will_replace_pass())
                userMergin(email, user)
            }
            override fun failure(error_code: Int?, message: String?) {
                failField(error_code)
            }
        })
    }

    /**
     * Example: a 404 with no giftcard, or with a giftcard but not yet merged, moves on to the next
     * step. A 404 after onGiftcardAlready shows the giftcard error. Any other code, or null, shows
     * the generic error. Both snackbars close the screen when dismissed.
     */
    fun failField(error_code: Int?) {
        val is404 = error_code != null && error_code == 404
        val hasGiftcard = (StatusManager.getCurrentShopData().value as CurrentShop).user_giftcard != null
        val alreadyMerged = hasGiftcard && CurrentUser.getInstance()!!.isMerged
        if (is404 && !alreadyMerged) {
            nextStep()
        } else {
            TappUtils.showSnackBarError(this, this.findViewById<View>(android.R.id.content), if (is404) R.string.signup_giftcard_error else R.string.signup_generic_error, 8000, snackbarCallback)
        }
    }

    /**
     * Attaches the local pass to an existing account in one of two ways. With a giftcard, it posts
     * a GiftcardPass that carries field as the email or the phone, depending on which the local
     * user has. Without one, it asks in a dialog. Continue copies the found user into CurrentUser,
     * marks it from cache and posts a ReplacePass with the local pass.
     */
    fun  userMergin(field:String, user:CurrentUser) {
        val currentUser = CurrentUser.getInstance()
        val shop = StatusManager.getCurrentShopData().value as CurrentShop
        if(shop.user_giftcard != null) {
            val isEmail = Patterns.EMAIL_ADDRESS.matcher(field).matches()
            RestClient.getInstance().postGiftcardPass(GiftcardPass(if(isEmail) field else null,
                if(!isEmail) field else null, Pass(currentUser!!.pass, currentUser!!.code, currentUser!!.hash_type),
                CurrentDevice.getInstance().device_id), object: GenericCallback<CurrentUser> {
                override fun success(result: CurrentUser) {
                    signUpSuccess(user)
                }
                override fun failure(error_code: Int?, message: String?) {
                    failField(error_code)
                }
            })
            return
        }
        // Read before the dialog's continue action replaces CurrentUser with the found account.
        val will_replace_pass = currentUser!!.will_replace_pass()
        val dialog = ComponentDialog(this, R.style.AnimatedDialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val composeView = ComposeView(this)
        val activityRef = this
        // Cancel dismisses the dialog right away and closes the screen 500 ms later.
        composeView.setContent { LorrerioTheme { SignUpExistingEmailPage(
            field = field, hasCard = will_replace_pass,
            onCancel = { mHandler.postDelayed(Runnable { activityRef.finishAndStuff() }, 500); dialog.dismiss() },
            onConfirm = { dialog.dismiss(); CurrentUser.copy(user); CurrentUser.getInstance()!!.setFrom_cache(true)
                RestClient.getInstance().postReplacePass(ReplacePass(user.id, Pass(currentUser.pass, currentUser.code, currentUser.hash_type),
                    CurrentDevice.getInstance().device_id), object: GenericCallback<CurrentUser> {
                    override fun success(user: CurrentUser) { activityRef.signUpSuccess(user) }
                    override fun failure(error_code: Int?, message: String?) { activityRef.failField(error_code) }
                }) },
        ) } }
        dialog.setContentView(composeView)
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false)
        val metrics = Point()
        windowManager.defaultDisplay.getSize(metrics)
        // Example: on a 1280 by 800 display the dialog is 1088 by 600 pixels.
        val panelWidth = (metrics.x * 0.85).toInt()
        val panelHeight = (metrics.y * 0.75).toInt()
        dialog.window!!.setLayout(panelWidth, panelHeight)
        // Skips showing the dialog when the activity is already destroyed, since this runs from a
        // network callback.
        if (!isDestroyed) dialog.show()
    }


    /* --- Others --- */
    override fun onUserInteraction() {
        // Every touch restarts the timeout: 90 s on the form step (mStep 3) and 30 s elsewhere.
        super.onUserInteraction()
        if (mStep == 3) {
            setTimeout(TIMEOUT_AFTER_FORM)
        } else {
            setTimeout(TIMEOUT)
        }
    }

    /**
     * Builds seven keyboard layouts and the two keyboard views, wires their key handlers, and
     * creates the focus, click, touch and action-mode listeners that fragments attach. qwerty,
     * qwertyEmail and emailDomain are the text, email and domain layouts. birthdayDay,
     * birthdayMonth, birthdayYear and birthdayYear2 are the birthday day, month and two year
     * pages.
     */
    private fun handleKeyboard() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val ctx = this
        val qwerty = Keyboard(ctx, R.xml.qwerty)
        val qwertyEmail = Keyboard(ctx, R.xml.qwertyemail)
        val emailDomain = Keyboard(ctx, R.xml.qwerty_emaildomain)
        // A device name check picks a different set of birthday layout files. The handlers are the
        // same either way.
        val isHipo = CurrentDevice.getDeviceName().contains("Hipo")
        val birthdayDay: Keyboard; val birthdayMonth: Keyboard; val birthdayYear: Keyboard; val birthdayYear2: Keyboard
        if (isHipo) {
            birthdayDay = Keyboard(ctx, R.xml.birthday_day_hipo)
            birthdayMonth = Keyboard(ctx, R.xml.birthday_month_hipo)
            birthdayYear = Keyboard(ctx, R.xml.birthday_year_hipo)
            birthdayYear2 = Keyboard(ctx, R.xml.birthday_year2_hipo)
        } else {
            birthdayDay = Keyboard(ctx, R.xml.birthday_day_activity)
            birthdayMonth = Keyboard(ctx, R.xml.birthday_month_activity)
            birthdayYear = Keyboard(ctx, R.xml.birthday_year_activity)
            birthdayYear2 = Keyboard(ctx, R.xml.birthday_year2_activity)
        }
        // Inflated without a parent. The Compose keyboard slot attaches them through detached.
        keyboardView = LayoutInflater.from(ctx).inflate(R.layout.view_sign_up_keyboard, null, false) as KeyboardView
        keyboardBig = LayoutInflater.from(ctx).inflate(R.layout.view_sign_up_keyboard_big, null, false) as KeyboardView
        keyboardView.setKeyboard(qwerty)
        keyboardBig.setKeyboard(emailDomain)
        keyboardView.setPreviewEnabled(false)
        keyboardBig.setPreviewEnabled(false)
        keyboardView.setOnMKeyboardActionListener(object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray) {
                val focusCurrent = window.currentFocus
                // Only an exact AppCompatEditText with focus is handled. Any other focused view
                // ignores the key.
                if (focusCurrent == null || focusCurrent.javaClass != AppCompatEditText::class.java) return
                val edittext = focusCurrent as EditText
                val editable = edittext.text
                val start = edittext.selectionStart
                Utils.playClick(primaryCode, this@SignUpActivity)
                // Month field: key code 1 to 12 replaces the field with the localized month name,
                // e.g. 3 gives the March string, and focus then moves forward. Any other code just
                // clears the field.
                if (edittext.id == R.id.signup_birthday_month) {
                    editable.clear()
                    val textId = when (primaryCode) {
                        1 -> R.string.keyboard_january
                        2 -> R.string.keyboard_february
                        3 -> R.string.keyboard_march
                        4 -> R.string.keyboard_april
                        5 -> R.string.keyboard_may
                        6 -> R.string.keyboard_june
                        7 -> R.string.keyboard_july
                        8 -> R.string.keyboard_august
                        9 -> R.string.keyboard_september
                        10 -> R.string.keyboard_october
                        11 -> R.string.keyboard_november
                        12 -> R.string.keyboard_december
                        else -> null
                    }
                    if (textId != null) {
                        editable.insert(0, getString(textId))
                    }
                    requestNextFocus(edittext)
                    return
                } else {
                    when (primaryCode) {
                        -5 -> {
                            // Code -5 deletes the one character before the cursor. At position 0
                            // nothing happens.
                            if (editable != null && start > 0) {
                                editable.delete(start - 1, start)
                            }
                            return
                        }
                        -4 -> {
                            // Code -4 acts as enter. It moves to the next edit text and saves the
                            // first name when leaving the name field. On the email field it saves
                            // and submits the email. On the last name field it saves the name and
                            // advances, or shows the fragment's error when the field is empty.
                            val next = edittext.focusSearch(2)
                            if (next != null && next.javaClass == AppCompatEditText::class.java) {
                                if (edittext.id == R.id.name_editext) {
                                    CurrentUser.getInstance()!!.setFirst_name(edittext.text.toString())
                                }
                                next.requestFocus()
                                return
                            } else if (edittext.id == R.id.email_editext) {
                                val email = edittext.text.toString()
                                CurrentUser.getInstance()!!.setEmail(email)
                                emailInserted(email)
                                return
                            } else if (edittext.id == R.id.lastname_editext) {
                                val text = edittext.text
                                if (text.length > 0) {
                                    CurrentUser.getInstance()!!.setLast_name(edittext.text.toString())
                                    nextStep()
                                } else {
                                    (currentFragment as SignUpNameFragment).onError()
                                }
                            }
                            return
                        }
                        -3 -> { hideCustomKeyboard(); return }
                        -2 -> { keyboardView.setKeyboard(birthdayYear); showCustomKeyboard(edittext); return }
                        -1 -> { keyboardView.setKeyboard(birthdayYear2); showCustomKeyboard(edittext); return }
                        // Code 64 first removes any existing @ and the text after it up to the
                        // cursor, then inserts @ and switches to the domain keyboard. Above it, -3
                        // hides the keyboard, and -2 and -1 switch to the two year pages.
                        64 -> { delEmailDomain(editable, start, false); editable.insert(edittext.selectionStart, "@"); keyboardMode = KeyboardMode.DOMAINS; return }
                        // On this keyboard, codes 504 and 505 insert fixed suffixes at the cursor.
                        // On keyboardBig the same codes pick different domains.
                        504 -> { editable.insert(start, ".it"); return }
                        505 -> { editable.insert(start, ".com"); return }
                    }
                    // The birthday day, month and year fields hold a two-digit value that each key
                    // replaces, e.g. code 7 becomes 07. Day and month then move focus forward, and
                    // the year stays focused.
                    if (edittext.id == R.id.signup_birthday_day || edittext.id == R.id.signup_birthday_month || edittext.id == R.id.signup_birthday_year) {
                        editable.clear()
                        var str = primaryCode.toString()
                        if (str.length == 1) str = "0$str"
                        editable.insert(0, str)
                        if (edittext.id != R.id.signup_birthday_year) requestNextFocus(edittext)
                    } else {
                        // Any other key inserts its code as a character. In non-email fields the
                        // first character is upper-cased, so m typed into an empty name field
                        // becomes M.
                        var c = primaryCode.toChar()
                        if (edittext.id != R.id.email_editext && editable.length == 0) c = c.uppercaseChar()
                        editable.insert(start, c.toString())
                    }
                }
            }

            // Util function
            private fun requestNextFocus(edittext: EditText) {
                // Moves focus forward only to another exact AppCompatEditText, so focus never
                // lands on other views.
                val next = edittext.focusSearch(2)
                if (next != null && next.javaClass == AppCompatEditText::class.java) next.requestFocus()
            }

            override fun swipeLeft() {}
            override fun swipeRight() {}
            override fun swipeUp() {}
            override fun swipeDown() {}
        })
        // Domain keyboard handler. It completes the address and then returns to the main keyboard.
        keyboardBig.setOnMKeyboardActionListener(object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray) {
                val currentFocus = window.currentFocus
                if (currentFocus == null || currentFocus.javaClass != AppCompatEditText::class.java) return
                val editText = currentFocus as EditText
                val editable = editText.text
                val selectionStart = editText.selectionStart
                Utils.playClick(primaryCode, this@SignUpActivity)
                // Code -10 goes back to the main keyboard, codes 501 to 506 pick fixed domain
                // strings, and -5 removes the @ and any domain typed after it.
                val domain = when (primaryCode) {
                    -10 -> { keyboardMode = KeyboardMode.MAIN; return }
                    501 -> "gmail.com"
                    502 -> "hotmail.it"
                    503 -> "libero.it"
                    504 -> "yahoo.it"
                    505 -> "hotmail.com"
                    506 -> "alice.it"
                    -5 -> { if (editable != null && selectionStart > 0) delEmailDomain(editable, selectionStart, true); return }
                    else -> null
                }
                if (domain != null) {
                    // Adds @ only when the text does not already end with one, judged by the last
                    // character of the whole text. With "mario@" and code 501 only the domain is
                    // inserted, while "mario" gets "@" plus the domain.
                    if (editable!!.length > 0) {
                        val last = editable.toString().substring(editable.length - 1)
                        if (last == "@") editable.insert(selectionStart, domain)
                        else editable.insert(selectionStart, "@$domain")
                    } else {
                        editable.insert(selectionStart, "@$domain")
                    }
                    keyboardMode = KeyboardMode.MAIN
                }
            }

            override fun swipeLeft() {}
            override fun swipeRight() {}
            override fun swipeUp() {}
            override fun swipeDown() {}
        })

        // Each focus listener picks its layout when its field gains focus and hides the keyboard
        // when the field loses it. The next field's gain then shows the keyboard again.
        focusListener = View.OnFocusChangeListener { v, hasFocus  ->
            if (hasFocus) { keyboardView.setKeyboard(qwerty); showCustomKeyboard(v) } else hideCustomKeyboard()
        }
        emailFocusListener = View.OnFocusChangeListener { v, hasFocus  ->
            if (hasFocus) { keyboardView.setKeyboard(qwertyEmail); showCustomKeyboard(v) } else hideCustomKeyboard()
        }
        // On a tap, a field that is not focused yet gets its cursor placed at the end before the
        // keyboard shows.
        clickListener = View.OnClickListener { v  ->
            val edittext = v as EditText
            if (!v.hasFocus()) edittext.setSelection(edittext.text.length)
            showCustomKeyboard(v)
        }

        // Sets TYPE_NULL while the EditText handles the touch, so the cursor moves without the
        // system keyboard opening, then restores the input type. Returning false lets normal touch
        // handling go on.
        touchListener = object : View.OnTouchListener {
            private var lastEditText: EditText? = null
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val edittext = v as EditText
                val ninputType = edittext.inputType
                edittext.inputType = InputType.TYPE_NULL
                edittext.onTouchEvent(event)
                edittext.inputType = ninputType
                lastEditText = edittext
                showCustomKeyboard(v)
                return false
            }
            fun getLastEditText(): EditText? { return lastEditText }
            fun setLastEditText(editText: EditText?) { lastEditText = editText }
        }
        // Returning false from onCreateActionMode cancels the action mode, so the text selection
        // menu never appears.
        actionMode = object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean { return false }
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean { return false }
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean { return false }
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        dayFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) { keyboardView.setKeyboard(birthdayDay); showCustomKeyboard(v) }
            else hideCustomKeyboard() }
        monthFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) { keyboardView.setKeyboard(birthdayMonth); showCustomKeyboard(v) }
            else hideCustomKeyboard() }
        yearFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) { keyboardView.setKeyboard(birthdayYear); showCustomKeyboard(v) }
            else hideCustomKeyboard() }
    }

    /**
     * Removes the keyboard from the Compose slot and disables keyboardView.
     */
    fun hideCustomKeyboard() {
        Logger.info("hideCustomKeyboard")
        keyboardMode = KeyboardMode.NONE
        keyboardView.isEnabled = false
    }

    /**
     * Shows the main keyboard and closes any system soft keyboard open for the view's window.
     */
    fun showCustomKeyboard(v: View?) {
        keyboardMode = KeyboardMode.MAIN
        keyboardView.isEnabled = true
        if (v != null) (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun delEmailDomain(editable: Editable, start: Int, del: Boolean) {
        val index = editable.toString().lastIndexOf("@")
        if (index in 0..start) {
            editable.delete(index, start)
        } else if (del) {
            editable.delete(start - 1, start)
        }
    }

    /**
     * Posts the registration and logs how long the call took in milliseconds. Success opens the
     * main screen, and failure shows the generic error.
     */
    fun register(registerTablet: RegisterTablet) {
        val startTime = System.currentTimeMillis()
        RestClient.getInstance().postRegisterFromTablet(registerTablet, object: GenericCallback<CurrentUser> {
            override fun success(user: CurrentUser) {
                Logger.info("postRegisterFromTablet: ${System.currentTimeMillis() - startTime} ms")
                signUpSuccess(user)
            }
            override fun failure(error_code: Int?, message: String?) {
                signuPFail()
            }
        })
    }

    /**
     * Copies the returned user into CurrentUser when it is present, ends the pay-first flow with a
     * customer, then opens TappActivity and closes this screen.
     */
    internal fun signUpSuccess(currUser: CurrentUser?) {
        if (currUser != null) CurrentUser.copy(currUser)
        PayFirstFlow.endWithCustomer()
        startActivity(Intent(baseContext, TappActivity::class.java))
        finish()
    }

    internal fun signuPFail() {
        // Cancels every pending handler callback, including the inactivity timeout, so the screen
        // then closes only when the snackbar is dismissed.
        mHandler.removeCallbacksAndMessages(null)
        RestClient.getInstance().postEvent(Event(this, "ops", "postRegisterFromTablet"))
        TappUtils.showSnackBarError(this, this.findViewById<View>(android.R.id.content), R.string.signup_generic_error, 8000, snackbarCallback)
    }

    private enum class KeyboardMode { NONE, MAIN, DOMAINS }

    /**
     * Shared by every error snackbar: dismissing it always closes the sign-up screen.
     */
    val snackbarCallback: Snackbar.Callback = object : Snackbar.Callback() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            super.onDismissed(transientBottomBar, event)
            finishAndStuff()
        }
    }

    companion object {
        /**
         * Timeouts in milliseconds: 30 s by default, 90 s on the form step and 180 s for
         * TIMEOUT_PRIVACY.
         */
        val TIMEOUT = 30000L
        val TIMEOUT_AFTER_FORM = 90000L
        val TIMEOUT_PRIVACY = 180000L
    }
}
