/*
 * Builds the sign-up method screen as a Compose page inside a FrameLayout. The visible sub-screen
 * and the e-mail error flag are Compose state, so changing either redraws the page. The phone
 * number lives in a PhoneEntry whose text, feedback, prefix and save visibility are read on each
 * composition, while the e-mail input is a classic EditText hosted through AndroidView. Page
 * callbacks go to showPhone, showEmail, onSavePhone and showCountryPicker, which report to the
 * hosting SignUpActivity, and the activity drives the screen back through showLoading, showChoose
 * and emailError.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.LegalLinks
import com.lorrerio.attivitapp_tablet.ui.SignUpActivity
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberSaveResult
import com.lorrerio.attivitapp_tablet.ui.dialogs.PhoneEntry
import com.lorrerio.attivitapp_tablet.ui.dialogs.supportedCountries
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Utils
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

/**
 * Sign-up screen where the user chooses between phone and e-mail. Shows the choice, the numpad
 * phone entry, the e-mail field and the loading state.
 */
class SignUpChooseFragment : Fragment() {

    /**
     * Compose-observable state; assigning it from any method recomposes SignUpChoosePage with the
     * new sub-screen.
     */
    private var step by mutableStateOf(SignUpChooseStep.CHOOSE)
    /**
     * Mirrors the red background set on the EditText so the Compose page can react to the error as
     * well; any text change clears it.
     */
    private var emailError by mutableStateOf(false)
    /**
     * Created in onCreateView; showPhone, onSavePhone and the keypad callbacks need the view
     * created first, or access throws UninitializedPropertyAccessException.
     */
    private lateinit var phone: PhoneEntry
    /**
     * Inflated once per view creation and reused across recompositions; showEmail and emailError
     * touch it, so they also need the view created first.
     */
    private lateinit var emailField: EditText

    /**
     * Casts the host on every access, so this fragment works only inside SignUpActivity; any other
     * host throws ClassCastException.
     */
    private val signUpActivity: SignUpActivity
        get() = requireActivity() as SignUpActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resets state on every view creation, so a recreated view starts at the choice again with
        // no stale error.
        step = SignUpChooseStep.CHOOSE
        emailError = false
        // The cast requires the shop data to be loaded already; a null value throws here.
        val shop = StatusManager.currentShopData.value as CurrentShop
        val ctx = requireContext()

        // Phone entry starts from the resolved default region.
        phone = PhoneEntry(PhoneNumberUtil.createInstance(ctx), Utils.resolveDefaultRegion(ctx))
        // Case-insensitive, so a region of "IT" and one of "it" both count as Italian.
        val isItalian = Utils.resolveDefaultRegion(ctx).equals("it", ignoreCase = true)

        // Starts as the app orange; a custom primary colour replaces it only if parseColor accepts
        // it, for example "#FF8800", while an unparsable string is logged and the orange kept.
        var themeColor = Color(ContextCompat.getColor(ctx, R.color.orange_lorrerio))
        shop.custom_theme?.primaryColor?.let {
            try {
                themeColor = Color(android.graphics.Color.parseColor(it))
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        // Uses the theme's strong colour only when a primary colour is set, otherwise the same app
        // orange.
        val consentColor = shop.custom_theme?.takeIf { it.primaryColor != null }
            ?.let { Color(it.strongColorInt) } ?: Color(ContextCompat.getColor(ctx, R.color.orange_lorrerio))
        val consent = LegalLinks.consentText(
            ctx,
            consentColor,
            {
                // Merged users see the shop's wallet terms; everyone else gets a fixed terms page.
                val walletUrl = if (CurrentUser.getInstance()?.isMerged == true) shop.wallet_terms_url
                else "https://legal.example/terms/"
                showDocument(R.string.terms_title, walletUrl)
            },
            { showDocument(R.string.signup_rules_link, shop.privacy_policy_url) },
            { showDocument(R.string.privacy_policy, shop.privacy_policy_url) }
        )

        // Returned as the root view; it is also the inflation parent below, so the EditText gets
        // matching layout params without being attached to it.
        val bg = FrameLayout(ctx)

        // The e-mail field is a real EditText, embedded in the Compose page via AndroidView.
        emailField = inflater.inflate(R.layout.view_sign_up_email_field, bg, false) as EditText
        setUpEmailField(emailField)

        // Records user interaction on touch down without consuming the event.
        bg.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) requireActivity().onUserInteraction()
            // Returning false leaves the event unconsumed, so the FrameLayout's normal touch
            // handling still runs.
            false
        }

        val compose = ComposeView(ctx).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, so it
            // lives exactly as long as the view returned here.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    // Reading step, emailError and the PhoneEntry fields here makes the page
                    // recompose when they change; the e-mail factory detaches emailField from any
                    // earlier parent first, because a view can have only one parent.
                    SignUpChoosePage(
                        step = step,
                        phoneText = phone.text,
                        feedback = phone.feedback,
                        prefix = phone.prefix,
                        ghostItalian = isItalian,
                        saveVisible = phone.saveVisible,
                        emailError = emailError,
                        consent = consent,
                        progressColor = themeColor,
                        onChoosePhone = { showPhone() },
                        onChooseEmail = { showEmail() },
                        onDigit = { onKey(); phone.onDigit(it) },
                        onDelete = { onKey(); phone.onDelete() },
                        onSave = { onKey(); onSavePhone() },
                        onPrefixClick = { showCountryPicker() },
                        emailField = { fieldModifier ->
                            AndroidView(modifier = fieldModifier, factory = {
                                (emailField.parent as? ViewGroup)?.removeView(emailField)
                                emailField
                            })
                        }
                    )
                }
            }
        }
        bg.addView(compose)
        return bg
    }

    override fun onResume() {
        super.onResume()
        // Restore an already entered phone number or e-mail.
        when {
            // The phone wins when both are stored; with neither, the screen stays on its current
            // step.
            CurrentUser.getInstance()?.phone != null -> showPhone()
            CurrentUser.getInstance()?.email != null -> showEmail()
        }
    }

    /**
     * Sets up the e-mail field: no system keyboard on focus, e-mail input type, and clearing of the
     * error state whenever the text changes.
     */
    private fun setUpEmailField(field: EditText) {
        field.showSoftInputOnFocus = false
        field.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                emailError = false
                // Undoes the red background set by emailError, so any edit clears the error mark.
                field.setBackgroundResource(R.drawable.edittext_lorrerio_background)
            }
        })
    }

    /**
     * Shows the e-mail sub-screen and commits the method choice, prefilling an e-mail already entered.
     */
    internal fun showEmail() {
        // Runs on every call, including the automatic one from onResume when an e-mail is already
        // stored.
        signUpActivity.inputChoosen()
        step = SignUpChooseStep.EMAIL
        // Hand the field's focus, click, touch and selection handling to the activity.
        emailField.onFocusChangeListener = signUpActivity.emailFocusListener
        emailField.setOnClickListener(signUpActivity.clickListener)
        emailField.setOnTouchListener(signUpActivity.touchListener)
        emailField.customSelectionActionModeCallback = signUpActivity.actionMode

        val shop = StatusManager.currentShopData.value as CurrentShop
        // Assumes a current user exists whenever this sub-screen opens; the gift-card hint applies
        // only to merged users of a shop that has a user gift card.
        if (shop.user_giftcard != null && CurrentUser.getInstance()!!.isMerged)
            emailField.setHint(R.string.email_giftcard_already)
        if (CurrentUser.getInstance()!!.email != null)
            emailField.setText(CurrentUser.getInstance()!!.email)

        // Focus the field after a short delay.
        Handler(Looper.getMainLooper()).postDelayed({ emailField.requestFocus() }, 300)
    }

    /**
     * Shows the phone sub-screen and commits the method choice, prefilling a number already entered.
     */
    internal fun showPhone() {
        signUpActivity.inputChoosen()
        step = SignUpChooseStep.PHONE
        // Replays the stored number into the PhoneEntry; here phone is the entry and it is the
        // user's stored string.
        CurrentUser.getInstance()?.phone?.let { phone.enter(it) }
    }

    private fun onKey() {
        Utils.playClick(-1, requireContext())
    }

    private fun onSavePhone() {
        // Saved stores the number on the user, shows loading and passes the number to the
        // activity; Failed shows each message as its own error snackbar for 10000 ms; Ignored
        // changes nothing.
        when (val r = phone.save()) {
            NumberSaveResult.Ignored -> {}
            is NumberSaveResult.Saved -> {
                CurrentUser.getInstance()!!.phone = r.value
                step = SignUpChooseStep.LOADING
                signUpActivity.phoneInserted(r.value)
            }
            is NumberSaveResult.Failed -> for (msg in r.messages)
                TappUtils.showSnackBarError(activity, requireActivity().window.decorView, 10000, msg)
        }
    }

    /** Opens a dialog listing the supported countries to pick the phone prefix. */
    internal fun showCountryPicker() {
        val countries = supportedCountries
        // Labels keep the order of supportedCountries, so the clicked index maps straight back to
        // the same entry; which 0 selects countries[0].
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.phone_country_picker_title)
            .setItems(countries.map { "${it.emoji}  ${it.name}  +${it.dialCode}" }.toTypedArray()) { _, which ->
                phone.selectCountry(countries[which])
            }
            .show()
    }

    /**
     * Opens a legal document; the callbacks set the sign-up activity's timeout to the privacy
     * timeout and back to the after-form timeout.
     */
    private fun showDocument(titleRes: Int, url: String?) {
        LegalLinks.showDocument(
            requireContext(), titleRes, url ?: return,
            onDialogShown = { signUpActivity.setTimeout(SignUpActivity.TIMEOUT_PRIVACY) },
            onDialogDismissed = { signUpActivity.setTimeout(SignUpActivity.TIMEOUT_AFTER_FORM) }
        )
    }

    /** Shows the loading state. */
    fun showLoading() {
        step = SignUpChooseStep.LOADING
    }

    /**
     * Returns to the method choice; the PhoneEntry and the e-mail field keep their contents.
     */
    fun showChoose() {
        step = SignUpChooseStep.CHOOSE
    }

    /** Marks the e-mail field as invalid (red background). */
    fun emailError() {
        emailError = true
        // Sets both the Compose flag and the EditText's own drawable; the next text change resets
        // both.
        emailField.setBackgroundResource(R.drawable.edittext_lorrerio_background_red)
    }
}
