/*
 * Declares a private snackbar duration of 10_000, visible only within this file.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.lorrerio.attivitapp_tablet.AppImages
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.Privacy
import com.lorrerio.restlibrary.model.User
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.view.Keyboard
import com.lorrerio.restlibrary.view.KeyboardView
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

private const val SNACKBAR_DURATION = 10_000

/*
 * A full-screen dialog where the current user edits first name, last name, email, gender and
 * privacy consents, while phone and birthday are edited in separate dialogs. onCreateView builds
 * the text fields and a custom KeyboardView as plain Views and hands them to a Compose page
 * through AndroidView. One observable state object drives the page, and every user action comes
 * back through the actions object. Key presses go from the KeyboardView listener to onKey, which
 * asks onProfileKey for the edit and writes it back into the focused field. Saves go through
 * RestClient and are copied into the shared CurrentUser on success; the phone and birthday dialogs
 * report back via profileCallback.
 */
class ProfileSettings : BaseDialogFragment() {
    /**
     * The shared CurrentUser read in onCreate; save and saveConsents return without doing anything
     * while it is null.
     */
    private var currUser: CurrentUser? = null

    @JvmField
    var mAct: TappActivity? = null
    private var numberDialogF: NumberDialog? = null

    /**
     * Set when the tracking consent is changed directly or by the marketing cascade; saveConsents
     * sends tracking only while it is true, and fillFields or a successful consent save resets it.
     */
    private var trackingChanged = false

    /**
     * Set by profileCallback when the phone dialog returns a number; save sends the phone only
     * while this is true.
     */
    @JvmField
    var phoneChanged: Boolean = false

    /**
     * The trimmed number from the phone dialog; refreshProfile shows it instead of the stored
     * profile phone while phoneChanged is true.
     */
    @JvmField
    var phoneInserted: String? = null

    /** Email non modificabile: utente arrivato dal numpad, senza obbligo di impostare
     *  l'email e con i benefici non consentiti. */
    private var emailLocked = false

    /**
     * Compose state: each assignment replaces the whole immutable value and recomposes the page,
     * so updates always go through copy and never mutate in place.
     */
    var state by mutableStateOf(ProfileSettingsState())
    /**
     * The key set currently shown; setKeys compares against it, and onKey passes it to
     * onProfileKey so the edit knows which layout the code came from.
     */
    private var keys = ProfileKeys.LETTERS
    private lateinit var keySets: Map<ProfileKeys, Keyboard>
    /**
     * The field that receives keyboard input; onKey ignores every key while this is null.
     */
    private var focused: ProfileField? = null
    /**
     * The 0-to-percent bar animation runs only on the first open of edit mode; after that,
     * refreshProfile writes barPercent directly.
     */
    private var barAnimated = false

    lateinit var root: FrameLayout

    // I campi di testo e la tastiera arrivano in Compose via AndroidView (e a Compose
    // servono View "sciolti" da ogni parent precedente).
    private lateinit var fields: Map<ProfileField, EditText>
    /**
     * A single KeyboardView instance is shared by all fields; only its key set and enabled flag
     * change.
     */
    private lateinit var keyboardView: KeyboardView

    /**
     * Validation stops at the first failure in this order: name, last name, email-or-phone, email
     * format. It shows a 10-second snackbar and sends nothing; for example, an empty email with
     * state.phone "123" passes, but the email "abc" fails the format check.
     */
    private fun save() {
        val currUser = this.currUser ?: return
        val first = fields.getValue(ProfileField.NAME).text.toString()
        val last = fields.getValue(ProfileField.LAST_NAME).text.toString()
        val emailField = fields.getValue(ProfileField.EMAIL)
        val email = emailField.text.toString()

        val error = when {
            first.isEmpty() -> R.string.form_validator_name
            last.isEmpty() -> R.string.form_validator_lastname
            // Serve almeno l'email o il telefono.
            email.isEmpty() && state.phone.isNullOrEmpty() -> R.string.form_validator_ep_required
            (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) -> R.string.form_validator_email
            else -> null
        }
        if (error != null) {
            TappUtils.showSnackBarError(
                mAct,
                this.root,
                SNACKBAR_DURATION,
                error
            )
            return
        }

        // A fresh User carries only what should change: the names always, the other fields only
        // when they differ from the profile.
        val user = User()
        user.first_name = first
        user.last_name = last

        // A null profile email counts as empty, so a null profile email with an empty field is not
        // a change.
        val emailChanged = email != (currUser.email ?: "")
        if (emailChanged) user.email = email

        // An untouched gender selection falls back to the profile value, so it compares equal and
        // is not sent.
        val gender: String? = state.gender ?: currUser.gender
        if (gender != currUser.gender) user.gender = gender

        // A phone change also sends a Privacy whose first three values are null and whose fourth
        // is true.
        if (phoneChanged) {
            user.setPrivacy(Privacy(null, null, null, true))
            user.phone = phoneInserted
        }

        // A "profile_update" event goes out for a newly added email or phone (the profile had
        // none). It is posted before the save request, whatever that request's outcome.
        if ((currUser.email ?: "").isEmpty() && email.isNotEmpty()) postProfileEvent(
            currUser,
            "email"
        )
        if (phoneInserted != null && currUser.phone == null) postProfileEvent(currUser, "phone")

        // When neither email nor phone changed, the plain postUser is used and the saving flag is
        // never set. Otherwise saving is raised, which makes onKey ignore input while postUserSync
        // runs.
        if (!emailChanged && !phoneChanged) {
            RestClient.getInstance()
                .postUser(currUser.id, user, object : GenericCallback<GenericError<*>?> {
                    override fun success(pojo: GenericError<*>?) {
                        saveSaved(currUser, gender, last, first)

                        mAct?.showSnackProfile("profile")
                        dismiss()
                    }

                    override fun failure(r: Int, message: String) {
                        TappUtils.showSnackBarError(
                            activity,
                            root,
                            SNACKBAR_DURATION,
                            R.string.error_generic
                        )
                    }
                })
            return
        }
        state = state.copy(saving = true)
        RestClient.getInstance().postUserSync(
            currUser.id,
            user,
            object : GenericCallback<GenericError<*>?> {
                override fun success(pojo: GenericError<*>?) {
                    saveSaved(currUser, gender, last, first)
                    // The email is copied into CurrentUser only on this path, because emailChanged
                    // is always false on the other one.
                    if (emailChanged) currUser.email = email
                    mAct?.showSnackProfile("profile")
                    dismiss()
                }

                override fun failure(r: Int, message: String) {
                    // Clearing saving re-enables typing so the user can correct and retry.
                    state = state.copy(saving = false)
                    TappUtils.showSnackBarError(
                        activity,
                        root,
                        SNACKBAR_DURATION,
                        R.string.error_generic
                    )
                }
            })
    }

    /**
     * Copies the saved values into the shared CurrentUser, so later reads of the singleton see
     * them without a reload.
     */
    private fun saveSaved(
        currUser: CurrentUser,
        gender: String?,
        last: String,
        first: String
    ) {
        currUser.gender = gender
        currUser.last_name = last
        currUser.first_name = first
    }

    /**
     * Fire-and-forget: no callback is passed, so a failed event post does not affect saving.
     */
    private fun postProfileEvent(currUser: CurrentUser, field: String) {
        RestClient.getInstance().postEvent(
            Event(
                this.activity,
                "profile_update",
                field,
                "user",
                currUser.id
            )
        )
    }

    /**
     * A missing consent entry reads as false. Marketing and promo are always sent; tracking stays
     * null unless trackingChanged. On success the values are mirrored into CurrentUser,
     * refreshProfile recomputes consentPending, and the page returns to HOME; on failure the
     * consent screen stays open.
     */
    private fun saveConsents() {
        val currUser = this.currUser ?: return
        val marketing = state.consents[ProfileConsent.MARKETING] == true
        val promo = state.consents[ProfileConsent.PROMO] == true
        val tracking = state.consents[ProfileConsent.TRACKING] == true

        val sendTracking = trackingChanged
        val user = User()
        user.setPrivacy(Privacy(null, marketing, promo, null))
        if (sendTracking) user.privacy.setTracking(tracking)
        RestClient.getInstance().postUser(
            currUser.id,
            user,
            object : GenericCallback<GenericError<*>?> {
                override fun success(pojo: GenericError<*>?) {
                    currUser.privacy.setMarketing(marketing)
                    currUser.privacy.setPromos(promo)
                    if (sendTracking) currUser.privacy.setTracking(tracking)
                    trackingChanged = false
                    refreshProfile(currUser)
                    state = state.copy(mode = ProfileMode.HOME)
                }

                override fun failure(r: Int, message: String) {
                    TappUtils.showSnackBarError(
                        activity,
                        root,
                        SNACKBAR_DURATION,
                        R.string.error_generic
                    )
                }
            })
    }

    /**
     * A View can have only one parent, and the AndroidView factory can run again when the page
     * creates a new node. Removing the view from its old parent first lets the same EditText, with
     * its text and cursor, be reattached.
     */
    private fun detached(view: View): View {
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }

    /**
     * The email is written only when non-null, leaving the field as inflated otherwise. Gender and
     * the three consents are loaded from the profile, and trackingChanged is cleared because
     * nothing has been edited yet.
     */
    private fun fillFields(currUser: CurrentUser) {
        fields.getValue(ProfileField.NAME).setText(currUser.first_name)
        fields.getValue(ProfileField.LAST_NAME).setText(currUser.last_name)
        currUser.email?.let { fields.getValue(ProfileField.EMAIL).setText(it) }
        val p = currUser.privacy
        trackingChanged = false
        state = state.copy(
            gender = currUser.gender,
            consents = mapOf(
                ProfileConsent.MARKETING to p.isMarketing,
                ProfileConsent.PROMO to p.isPromos,
                ProfileConsent.TRACKING to p.isTracking
            )
        )
    }

    /**
     * Birthday, phone, gender and email add 25 each; for example, email and phone only give 50 and
     * incomplete is true. emailMissing is true unless the email-exists flag is set and an email is
     * present, so a profile at 100 can still be incomplete.
     */
    private fun refreshProfile(user: CurrentUser) {
        currUser = user
        var fieldsPercent = 0
        if (user.birthday != null) fieldsPercent += 25
        if (user.phone != null) fieldsPercent += 25
        if (user.gender != null) fieldsPercent += 25
        if (user.email != null) fieldsPercent += 25
        val emailMissing = !(user.isEmail_exists && user.email != null)
        // Se il telefono è stato appena inserito, mostra quello invece del dato del profilo.
        val phone = if (phoneChanged) phoneInserted else user.phone
        state = state.copy(
            firstName = user.first_name ?: "",
            greetingSuffix = when {
                user.isFemale -> "a"
                user.isGenderNotBinary -> "\u0259"
                else -> "o"
            },
            email = user.email,
            ringPercent = fieldsPercent,
            percent = fieldsPercent,
            barPercent = if (barAnimated) fieldsPercent else state.barPercent,
            profileAlert = fieldsPercent < 100 || emailMissing,
            consentAlert = !user.privacy.isMarketing || !user.privacy.isPromos,
            emailAlert = emailMissing,
            phoneAlert = user.phone == null,
            birthdayAlert = user.birthday == null,
            phone = phone?.let { formatPhone(it) },
            birthday = user.birthday
        )
    }

    // Formatta il numero con la regione del dispositivo, o senza regione se ha il
    // prefisso internazionale.
    private fun formatPhone(raw: String): String {
        val digits = raw.replace(" ", "")
        if (digits.isEmpty()) return raw
        val util = PhoneNumberUtil.createInstance(requireContext())
        val region = if (digits.startsWith("+")) "ZZ" else Utils.resolveDefaultRegion(requireContext())
        val formatter = util.getAsYouTypeFormatter(region)

        var formatted: String? = null
        for (element in digits) {
            formatted = formatter.inputDigit(element)
        }
        return formatted ?: raw
    }

    /**
     * A cache hit sets the avatar synchronously, so the first frame already shows it. Otherwise it
     * loads in lifecycleScope, and a null result leaves the state unchanged.
     */
    private fun loadAvatar(url: String?) {
        if (url.isNullOrEmpty()) return
        AppImages.cached(url)?.let { state = state.copy(avatar = it); return }
        lifecycleScope.launch {
            AppImages.load(requireContext(), url)?.let { state = state.copy(avatar = it) }
        }
    }

    /**
     * Callbacks invoked by the Compose page; each one changes state, opens another dialog or
     * starts a save.
     */
    private val actions = object : ProfileSettingsActions {
        override fun onOpenEdit() {
            state = state.copy(mode = ProfileMode.EDIT)
            // barPercent goes to 0, and the target is written only after awaitFrame. The page
            // therefore renders one frame at 0 and can animate up; without the wait, both writes
            // would merge into a single recomposition.
            if (!barAnimated) {
                barAnimated = true
                val target = state.percent
                state = state.copy(barPercent = 0)
                // La barra riparte da 0 e poi sale fino alla percentuale del profilo.
                lifecycleScope.launch {
                    awaitFrame()
                    state = state.copy(barPercent = target)
                }
            }
        }

        override fun onOpenConsent() {
            state = state.copy(mode = ProfileMode.CONSENT)
        }

        override fun onBack() {
            hideKeyboard()
            state = state.copy(mode = ProfileMode.HOME)
        }

        override fun onClose() = this@ProfileSettings.dismiss()
        // The NumberDialog is created once and reused, and the isAdded check stops a second show
        // on a repeated tap. Registering profileCallback on CurrentUser routes the dialog's result
        // back to refreshProfile.
        override fun onPhoneClick() {
            val fm = mAct!!.supportFragmentManager
            @Suppress("NAME_SHADOWING")
            val numberDialogF = numberDialogF ?: NumberDialog.newInstance(
                "phone"
            ).also { numberDialogF = it }
            if (!numberDialogF.isAdded) {
                numberDialogF.show(fm, "fragment_number")
                currUser!!.profileCallback = (profileCallback)
            }
        }

        override fun onBirthdayClick() {
            // The birthday dialog reports back through the same profileCallback, with a null
            // result.
            TappUtils.getInstance().showBirthdayDialog(mAct!!, true)
            currUser!!.profileCallback = (profileCallback)
        }

        override fun onGender(gender: String) {
            state = state.copy(gender = gender)
        }

        override fun onSave() = save()
        // Changes stay local until onSaveConsent. For example, turning marketing on also turns
        // tracking on and marks trackingChanged, while turning marketing off leaves tracking as it
        // is.
        override fun onConsentChange(consent: ProfileConsent, checked: Boolean) {
            val consents = state.consents + (consent to checked)
            // Il consenso marketing attiva anche il tracking.
            val cascade = consent == ProfileConsent.MARKETING && checked
            val updated = if (cascade) {
                consents + (ProfileConsent.TRACKING to true)
            } else {
                consents
            }
            if (cascade || consent == ProfileConsent.TRACKING) trackingChanged = true
            state = state.copy(consents = updated)
        }

        override fun onSaveConsent() = saveConsents()
    }

    /**
     * The singleton user and the hosting activity are read here, before onCreateView needs them.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currUser = CurrentUser.getInstance()
        mAct = activity as TappActivity?
    }

    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window is configured before any content is added, because requestFeature only works
        // before the decor content exists. It gets a transparent background, no title and hidden
        // system bars.
        val window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.requestFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())

        val host = FrameLayout(inflater.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }
        // root is the snackbar anchor for every error shown by this dialog.
        root = host

        // The fields and the keyboard are inflated with host only for layout parameters and are
        // not attached; Compose adds them later through AndroidView.
        val fieldsLayout = inflater.inflate(R.layout.view_profile_fields, host, false)
        fields = mapOf(
            ProfileField.NAME to fieldsLayout.findViewById<EditText>(R.id.name_editext)!!,
            ProfileField.LAST_NAME to fieldsLayout.findViewById<EditText>(R.id.lastname_editext)!!,
            ProfileField.EMAIL to fieldsLayout.findViewById<EditText>(R.id.email_editext)!!
        )
        keyboardView = inflater.inflate(R.layout.view_profile_keyboard, host, false) as KeyboardView
        setUpKeyboard()

        val currUser = this.currUser
        // The email is locked only when all three hold: the user came from the numpad, is not
        // required to set an email, and has benefits disallowed. A locked email gets no focus
        // listeners, so the keyboard never opens for it and NEXT_FIELD skips it.
        val fromNumpad = currUser != null && currUser.isFrom_numpad
        emailLocked = fromNumpad && !currUser!!.isShould_set_email && currUser.isBenefits_disallawed
        fields.forEach { (key, field) ->
            if (key == ProfileField.EMAIL && emailLocked) {
                setUpLockedEmail(field)
            } else {
                setUpTextField(key, field)
            }
        }

        // The shop's custom theme colors tint the icons; the on-primary color defaults to white,
        // and the primary color stays null when no theme is set.
        val customTheme = StatusManager.getCurrentShopData().value?.custom_theme
        val iconPrimary = customTheme?.primaryColorInt?.let { Color(it) }
        val iconOnPrimary = customTheme?.onPrimaryColorInt?.let { Color(it) } ?: Color.White

        // onCreateView gira prima della pagina: così il primo frame è già col valore giusto.
        state = ProfileSettingsState(
            shopName = StatusManager.getCurrentShopData().value?.name ?: "",
            phoneLocked = fromNumpad,
            emailLocked = emailLocked,
            buttonColor = iconPrimary,
            buttonTextColor = iconOnPrimary
        )
        // A user with no id leaves the page with only the shop and theme values set.
        if (currUser != null && !currUser.id.isNullOrEmpty()) {
            fillFields(currUser)
            refreshProfile(currUser)
            loadAvatar(currUser.avatar_url)
        }

        val sheet = ComposeView(inflater.context).apply {
            // The composition is disposed when the fragment's view lifecycle is destroyed, not
            // when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    ProfileSettingsPage(
                        state = state,
                        actions = actions,
                        textField = { f, modifier ->
                            AndroidView(
                                factory = { detached(fields.getValue(f)) },
                                modifier = modifier
                            )
                        },
                        keyboard = { modifier ->
                            AndroidView(
                                factory = { detached(keyboardView) },
                                modifier = modifier
                            )
                        }
                    )
                }
            }
        }
        host.addView(sheet)

        // Any touch on the dialog background hides the custom keyboard if something in the dialog
        // has focus. ACTION_DOWN is reported to the activity as user interaction, and returning
        // false lets the touch continue normally.
        host.setOnTouchListener { _, event: MotionEvent ->
            if (this@ProfileSettings.dialog?.getCurrentFocus() != null) hideKeyboard()
            if (event.action == MotionEvent.ACTION_DOWN) requireActivity().onUserInteraction()
            false
        }

        return host
    }

    /**
     * A non-null result is the new phone number, trimmed of spaces and control characters; a null
     * result, such as from the birthday dialog, only refreshes. The callback unregisters itself
     * after one use, so each dialog open registers it again.
     */
    private val profileCallback = object : GenericCallback<Any?> {
        override fun success(pojo: Any?) {
            if (pojo != null) {
                phoneChanged = true
                phoneInserted = (pojo as String).trim { it <= ' ' }
            }
            CurrentUser.getInstance()?.let { refreshProfile(it) }
            CurrentUser.getInstance()?.setProfileCallback(null)
        }

        override fun failure(r: Int, message: String) {}
    }

    companion object {
        @JvmStatic
        fun newInstance(): ProfileSettings {
            return ProfileSettings()
        }
    }

    override fun onResume() {
        super.onResume()
        // MATCH_PARENT for both width and height. It is set in onResume, once the window is
        // showing, so the dialog fills the screen.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun getTheme(): Int {
        return R.style.AnimatedDialog
    }

    /**
     * The locked email stays readable but cannot take focus or show a cursor, so the custom
     * keyboard never targets it.
     */
    private fun setUpLockedEmail(field: EditText) {
        field.setBackgroundResource(R.drawable.edittext_lorrerio_background_not_focusable)
        field.isCursorVisible = false
        field.isFocusable = false
    }

    @SuppressLint("ClickableViewAccessibility", "ClickListener")
    private fun setUpTextField(field: ProfileField, editText: EditText) {
        editText.showSoftInputOnFocus = false
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                focused = field
                showKeyboard(v, field.initialKeys())
            } else {
                if (focused == field) focused = null
                hideKeyboard()
            }
        }
        // A tap on an unfocused field puts the cursor at the end of its text.
        editText.setOnClickListener { v ->
            if (!v.hasFocus()) editText.setSelection(editText.getText().length)
            showKeyboard(v)
        }
        // The input type is TYPE_NULL only while the EditText handles the touch, so the cursor
        // moves without asking for the system keyboard. The type is then restored, and returning
        // false lets normal touch handling continue.
        editText.setOnTouchListener { v: View, event: MotionEvent? ->
            val inputType = editText.getInputType()
            editText.setInputType(InputType.TYPE_NULL)
            editText.onTouchEvent(event)
            editText.setInputType(inputType)
            showKeyboard(v)
            false
        }
        // Returning false from onCreateActionMode prevents the copy/paste toolbar from appearing.
        editText.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {
            }
        }
    }

    /**
     * The three key layouts are built once, and the keyboard starts on LETTERS with key previews
     * off. Only key presses are forwarded; swipes are ignored.
     */
    private fun setUpKeyboard() {
        val context = requireContext()
        keySets = mapOf(
            ProfileKeys.LETTERS to Keyboard(
                context,
                R.xml.qwerty
            ),
            ProfileKeys.EMAIL to Keyboard(
                context,
                R.xml.qwertyemail_profile
            ),
            ProfileKeys.DOMAINS to Keyboard(
                context,
                R.xml.qwerty_emaildomain
            )
        )
        setKeys(ProfileKeys.LETTERS)
        keyboardView.isPreviewEnabled = false
        keyboardView.setOnMKeyboardActionListener(object :
            KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                this@ProfileSettings.onKey(primaryCode)
            }

            override fun swipeLeft() {
            }

            override fun swipeDown() {
            }

            override fun swipeRight() {
            }

            override fun swipeUp() {
            }
        })
    }

    // Cambiare keyboard
    private fun setKeys(newKeys: ProfileKeys) {
        // The null check makes the first call attach a keyboard even though keys already starts at
        // LETTERS.
        if (keys == newKeys && keyboardView.keyboard != null) return
        keys = newKeys
        keyboardView.setKeyboard(keySets.getValue(newKeys))
    }

    /**
     * User interaction is reported even for ignored keys. Keys are dropped while saving or when no
     * field has focus. onProfileKey returns the new text, cursor, key set and action.
     */
    private fun onKey(code: Int) {
        requireActivity().onUserInteraction()
        if (state.saving) return
        val field = focused ?: return
        val editText = fields.getValue(field)
        Utils.playClick(code, requireContext())
        val edit = onProfileKey(
            code = code,
            field = field,
            text = editText.text.toString(),
            cursor = editText.selectionStart,
            keys = keys
        )
        // setText runs only when the text differs, so a cursor-only edit does not reset the field.
        if (edit.text != editText.text.toString()) editText.setText(edit.text)
        // The cursor is clamped to the text; for example, cursor 5 on "abc" becomes 3.
        editText.setSelection(edit.cursor.coerceIn(0, editText.text.length))
        setKeys(edit.keys)

        // NEXT_FIELD moves focus to the following field, skipping the email when it is locked;
        // after the last field, the keyboard is hidden.
        if (edit.action == ProfileKeyAction.NEXT_FIELD) {
            val next = field.next(emailEditable = !emailLocked)
            if (next != null) fields.getValue(next).requestFocus()
            else hideKeyboard()
        }
    }

    /**
     * Optionally switches the key set, then enables the custom keyboard, shows it in the page
     * state and hides any system keyboard for the window.
     */
    private fun showKeyboard(v: View, keySet: ProfileKeys? = null) {
        if (keySet != null) setKeys(keySet)
        keyboardView.isEnabled = true
        state = state.copy(keyboardVisible = true)
        val imm = mAct!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Disables the custom keyboard and removes it from the page state; key sets and focus are left
     * unchanged.
     */
    private fun hideKeyboard() {
        keyboardView.isEnabled = false
        state = state.copy(keyboardVisible = false)
    }
}
