/*
 * Runs a keypad dialog for entering either a phone number or a wallet or gift card amount, drawn
 * with Compose in an untitled window with hidden system bars. The type argument, read in onCreate,
 * decides in onCreateView which entry holds the input: a phone entry prefilled from the user's
 * stored number, or an amount entry seeded with the wallet balance. Keypad, save and
 * country-picker callbacks forward to that entry. A successful save goes to the profile callback
 * and dismisses the dialog, and failures show snackbars.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Utils
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

class NumberDialog : BaseDialogFragment() {
    /**
     * Only one of these two is set, chosen by type in onCreateView; the ?: chains in the handlers
     * rely on the other staying null.
     */
    private var phone: PhoneEntry? = null
    private var amount: AmountEntry? = null
    private lateinit var type: NumberEntryType
    private lateinit var root: View

    override fun getTheme(): Int = R.style.AnimatedDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = NumberEntryType.fromArgument(requireArguments().getString(ARG_TYPE, "phone"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestFeature only works before the dialog's content view is set, which happens after
        // onCreateView returns.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }

        val title: String
        val context = requireContext()
        if (type == NumberEntryType.PHONE) {
            val region = Utils.resolveDefaultRegion(context)
            phone = PhoneEntry(PhoneNumberUtil.createInstance(context), region).also(::fill)
            title = getString(R.string.profile_edit_phone)
        } else {
            // With no current user or no wallet, the starting balance is 0.0.
            amount = AmountEntry(type, CurrentUser.getInstance()?.wallet?.current_balance ?: 0.0)
            title = getString(
                R.string.wallet_custom_amount_edit,
                if (type == NumberEntryType.WALLET) "Wallet" else "GiftCard"
            )
        }
        // The region code is compared ignoring case, so both "IT" and "it" give true.
        val italian = Utils.resolveDefaultRegion(context).equals("it", ignoreCase = true)

        val composeView = ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    // Local copies give the composition stable values to test. In amount mode the
                    // page falls back to the amount text, the initial phone feedback and an
                    // always-visible save button.
                    val phone = phone
                    val amount = amount
                    NumberPage(
                        title = title,
                        phone = phone != null,
                        text = phone?.text ?: amount?.text.orEmpty(),
                        feedback = phone?.feedback ?: PhoneFeedback.INITIAL,
                        prefix = phone?.prefix.orEmpty(),
                        ghostItalian = italian,
                        saveVisible = phone?.saveVisible ?: true,
                        onDigit = ::onDigit,
                        onDelete = ::onDelete,
                        onSave = ::onSave,
                        onPrefixClick = ::showCountryPicker,
                        onClose = ::onClose
                    )
                }
            }
        }
        // The wrapper also anchors the error snackbars shown by onSave.
        root = FrameLayout(inflater.context).apply { addView(composeView) }
        return super.onCreateView(root)
    }

    override fun onResume() {
        super.onResume()
        Point().apply {
            dialog!!.window!!.let { window ->
                window.windowManager.defaultDisplay.getSize(this)
                // Sizes the window to 80% of the display width and 99% of its height, so a
                // 1920×1200 display gives 1536×1188.
                window.setLayout((x.toDouble() * .8).toInt(), (y.toDouble() * .99).toInt())
            }
        }
    }

    private fun fill(phone: PhoneEntry) {
        CurrentUser.getInstance()?.phone?.let { value ->
            try {
                // With the unknown region "ZZ", parsing only succeeds for numbers that carry a
                // leading + and country code. nationalNumber drops that code, so "+39 333 1234567"
                // enters 3331234567.
                val number = PhoneNumberUtil.createInstance(requireContext()).parse(value, "ZZ")
                phone.enter(number.nationalNumber.toString())
            } catch (error: NumberParseException) {
                // A malformed stored number leaves the entry empty.
            }
        }
    }

    /**
     * Shared by every keypad action: it reports the tap to the activity as user interaction and
     * plays the click sound.
     */
    private fun onKey() {
        requireActivity().onUserInteraction()
        Utils.playClick(-1, requireActivity())
    }

    private fun onDigit(digit: Int) {
        onKey()
        // Only one entry exists, so the digit reaches whichever one it is.
        phone?.onDigit(digit) ?: amount?.onDigit(digit)
    }

    private fun onDelete() {
        onKey()
        phone?.onDelete() ?: amount?.onDelete()
    }

    private fun onSave() {
        onKey()
        val result = phone?.save() ?: amount?.save() ?: return
        // Ignored leaves the dialog open and shows nothing. Failed also keeps it open and shows
        // one snackbar per message, each anchored to root.
        when (result) {
            NumberSaveResult.Ignored -> Unit
            is NumberSaveResult.Saved -> {
                CurrentUser.getInstance()?.profileCallback?.success(result.value)
                dismiss()
            }
            is NumberSaveResult.Failed -> result.messages.forEach { message ->
                TappUtils.showSnackBarError(requireActivity(), root, SNACKBAR_DURATION, message)
            }
        }
    }

    private fun onClose() {
        requireActivity().onUserInteraction()
        dismiss()
    }

    private fun showCountryPicker() {
        val phone = phone ?: return
        // The labels keep the order of SupportedCountries, so the index the user picks maps
        // straight back to the same list, e.g. "🇮🇹  Italia  +39".
        val labels = SupportedCountries
            .map { country -> "${country.emoji}  ${country.name}  +${country.dialCode}" }
            .toTypedArray()
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.phone_country_picker_title)
            .setItems(labels) { _, index -> phone.selectCountry(SupportedCountries[index]) }
            .show()
    }

    companion object {
        /**
         * A null or unknown type string later resolves to PHONE in onCreate.
         */
        fun newInstance(type: String?): NumberDialog {
            return NumberDialog().apply {
                arguments = Bundle().also { it.putString(ARG_TYPE, type) }
            }
        }
    }
}

private const val ARG_TYPE = "type"
private const val SNACKBAR_DURATION = 10000
