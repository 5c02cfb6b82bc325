/*
 * Shows the last sign-up step as a Compose summary page built from the current user and shop.
 * Tapping a field sends the user back to the step that edits it, and the activate button registers
 * the user once a consent answer is given. Consent and its error flag are Compose state read
 * inside setContent, so changing them recomposes the page. Navigation, registration and timeouts
 * are handled by the hosting SignUpActivity, which this fragment must be attached to. Step indexes
 * shift depending on fromQrCodePhone.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.communications.PayFirstFlow
import com.lorrerio.attivitapp_tablet.ui.QrCodeActivity
import com.lorrerio.attivitapp_tablet.ui.SignUpActivity
import com.lorrerio.attivitapp_tablet.ui.dialogs.WebDocumentDialog
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentDevice
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.Pass
import com.lorrerio.restlibrary.model.RegisterTablet
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.LocaleHelper

class SignUpResultFragment : Fragment() {

    private lateinit var mCs: CurrentShop
    /**
     * Null means no answer yet, which is different from an explicit false.
     */
    private var consent by mutableStateOf<Boolean?>(null)
    private var consentError by mutableStateOf(false)

    private val signUpActivity: SignUpActivity get() = requireActivity() as SignUpActivity

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reset each time the view is created, so coming back to this step starts with no answer
        // and no error.
        consent = null
        consentError = false

        val context = requireContext()
        // Requires shop data to be loaded; otherwise this throws.
        mCs = StatusManager.currentShopData.value!!
        val currentUser = CurrentUser.getInstance()!!

        val frameLayout = FrameLayout(context)
        // Any touch on the page counts as user activity for the activity's timeout
        frameLayout.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                requireActivity().onUserInteraction()
            }
            // Returning false leaves the touch unconsumed, so the Compose content still gets it.
            false
        }

        val theme = mCs.custom_theme
        // Each color stays null when there is no custom theme or the theme has no value for it.
        val backgroundColor = theme?.strongColorInt?.let { Color(it) }
        val buttonColor = theme?.primaryColorInt?.let { Color(it) }
        val buttonTextColor = theme?.onPrimaryColorInt?.let { Color(it) }

        val phone = currentUser.phone
        val email = currentUser.email
        val birthday = currentUser.birthday
        val firstName = currentUser.first_name ?: ""
        val lastName = currentUser.last_name ?: ""
        val hasGiftcard = mCs.user_giftcard != null

        frameLayout.addView(ComposeView(context).apply {
            /*
             * Dispose of the Composition when the view's LifecycleOwner is destroyed
             */
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                LorrerioTheme {
                    // Rebuilt on every recomposition, so updates to consent and consentError show
                    // up on the page.
                    val state = SignUpResultState(phone, email, birthday, firstName, lastName, consent, consentError, hasGiftcard)
                    SignUpResultPage(
                        state,
                        ::onPhoneClick,
                        { signUpActivity.goToStep(0) },
                        ::onBirthdayClick,
                        ::onNamesClick,
                        ::showPrivacy,
                        { consent = it },
                        { onActivate(currentUser) },
                        linkColor = backgroundColor,
                        buttonColor = buttonColor,
                        buttonContentColor = buttonTextColor,
                    )
                }
            }
        })

        return frameLayout
    }

    /**
     * When fromQrCodePhone is set, this finishes the sign-up activity and starts QrCodeActivity
     * instead of going to step 0.
     */
    private fun onPhoneClick() {
        val fromQr = signUpActivity.fromQrCodePhone
        if (fromQr) {
            signUpActivity.finish()
            startActivity(Intent(requireContext(), QrCodeActivity::class.java))
        } else signUpActivity.goToStep(0)
    }

    private fun onBirthdayClick() {
        val fromQr = signUpActivity.fromQrCodePhone
        // The step indexes are shifted by one between the two flows: birthday is step 1 in the QR
        // flow and step 2 otherwise.
        if (fromQr) signUpActivity.goToStep(1)
        else signUpActivity.goToStep(2)
    }

    private fun onNamesClick() {
        val fromQr = signUpActivity.fromQrCodePhone
        // Names are step 0 in the QR flow and step 1 otherwise.
        if (fromQr) signUpActivity.goToStep(0)
        else signUpActivity.goToStep(1)
    }

    private fun onActivate(currUser: CurrentUser) {
        // A local copy lets the null check smart-cast the value to Boolean.
        val consent = this.consent
        if (consent == null) {
            // With no answer, the error is shown and nothing is registered.
            consentError = true
            return
        }

        // The same consent value is passed as both consent arguments. User fields are read from
        // the singleton at tap time, not when the view was created.
        signUpActivity.register(
            RegisterTablet(
                Pass(currUser.pass, currUser.code, currUser.hash_type),
                currUser.code,
                currUser.email,
                currUser.phone,
                currUser.first_name,
                currUser.last_name,
                currUser.rawBirthday,
                consent,
                consent,
                LocaleHelper.getLocale(requireContext()),
                CurrentDevice.getInstance().device_id,
                PayFirstFlow.originVia
            )
        )

        // Moves on right after register is called, without waiting for any result here.
        signUpActivity.nextStep()
    }

    /**
     * Sets the activity timeout to TIMEOUT_PRIVACY and TIMEOUT_AFTER_FORM through the two
     * callbacks given to the dialog.
     */
    fun showPrivacy() {
        val context = requireContext()
        WebDocumentDialog.show(
            context,
            R.string.privacy_policy,
            mCs.privacy_policy_url,
            true,
            { signUpActivity.setTimeout(SignUpActivity.TIMEOUT_PRIVACY) },
            { signUpActivity.setTimeout(SignUpActivity.TIMEOUT_AFTER_FORM) }
        )
    }
}
