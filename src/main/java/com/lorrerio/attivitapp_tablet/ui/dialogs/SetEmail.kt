/*
 * Declares key codes and a snackbar duration that are private to this file.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnNextLayout
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.realm.RealmManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.User
import com.lorrerio.restlibrary.model.event.Event
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.view.Keyboard
import com.lorrerio.restlibrary.view.KeyboardView
import kotlin.ranges.coerceAtLeast

private const val KEY_LETTERS = -10
private const val KEY_AT = 64
private const val SNACKBAR_DURATION = 10_000

/*
 * Shows a full-screen, non-cancelable dialog that asks the current user for an email address,
 * which can only be typed on two in-app keyboard views (letters and email domains) while the
 * system keyboard stays hidden. The Compose page SetEmailPage is driven by four snapshot-state
 * fields and hosts the inflated EditText and keyboard layout through AndroidView. Key presses edit
 * the field's Editable directly at the cursor. The confirm key validates the text, updates
 * CurrentUser and sends it with RestClient, then dismisses on success or shows an error on
 * failure. onCreateView must run before any key handler, because it assigns the lateinit views.
 */
/**
 * Built through newInstance, so the "fromNoBenefits" argument is already set when onCreate reads
 * it.
 */
class SetEmail : BaseDialogFragment() {
    /**
     * Read from the arguments in onCreate; it decides whether the page opens on NO_BENEFITS or
     * INTRO.
     */
    private var fromNoBenefits: Boolean = false
    private var currUser: CurrentUser? = null

    /**
     * Compose state: writes from key handlers or REST callbacks recompose SetEmailPage, which
     * receives these four values as parameters.
     */
    private var step by mutableStateOf(SetEmailStep.INTRO)
    /**
     * True while postUserSync is in flight; both key handlers return early while it is set, so the
     * text cannot change during a save.
     */
    private var saving by mutableStateOf(false)
    private var keyboardVisible by mutableStateOf(false)
    private var emailError by mutableStateOf(false)

    /**
     * Assigned in onCreateView; root is also the anchor view for the error snackbar.
     */
    private lateinit var root: FrameLayout
    private lateinit var emailField: EditText
    private lateinit var lettersKeyboard: KeyboardView
    private lateinit var domainsKeyboard: KeyboardView
    private var am: AudioManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key falls back to false.
        fromNoBenefits = arguments?.getBoolean("fromNoBenefits") ?: false
        currUser = CurrentUser.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        isCancelable = false
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestFeature has to run before the dialog sets its content view, which happens after
        // onCreateView returns.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.getInsetsController(dialog!!.window!!, dialog!!.window!!.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())

        // Resets the state every time the view is built, so a rebuilt view starts from the first
        // step instead of keeping earlier values.
        step = if (fromNoBenefits) SetEmailStep.NO_BENEFITS else SetEmailStep.INTRO
        saving = false
        keyboardVisible = false
        emailError = false

        val ctx = inflater.context
        root = FrameLayout(ctx)

        // Inflated without attaching; the AndroidView factories below host these views in the page.
        emailField = inflater.inflate(R.layout.view_set_email_field, root, false) as EditText
        setUpEmailField(emailField)

        // This layout holds both keyboard views; showDomains keeps exactly one of them visible.
        val keyboardRoot = inflater.inflate(R.layout.view_set_email_keyboard, root, false)
        lettersKeyboard = keyboardRoot.findViewById<KeyboardView>(R.id.keyboardview)!!
        domainsKeyboard = keyboardRoot.findViewById<KeyboardView>(R.id.keyboardview_big)!!

        // handleKeyboard configures lettersKeyboard and domainsKeyboard, so it must follow the
        // findViewById calls above.
        handleKeyboard()

        val compose = ComposeView(ctx).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    // Passes the current state values, dismiss for two of the callbacks,
                    // startInsert, and two slot lambdas that place the prebuilt field and keyboard
                    // views in the page.
                    SetEmailPage(
                        step,
                        saving,
                        keyboardVisible,
                        emailError,
                        { dismiss() },
                        this@SetEmail::startInsert,
                        { dismiss() },
                        { mod ->
                            AndroidView(factory = { emailField.detached() }, modifier = mod)
                        },
                        { mod ->
                            AndroidView(factory = { keyboardRoot.detached() }, modifier = mod)
                        }
                    )
                }
            }
        }
        root.addView(compose)

        // Logs that this page was shown; currUser?.id may be null.
        RestClient.getInstance().postEvent(
            Event(activity, "benefits_disallawed", "set_email_view", "user", currUser?.id)
        )

        return super.onCreateView(root)
    }

    /**
     * An AndroidView factory needs a view without a parent, and the same instance may still sit in
     * an earlier host when the composable is recreated, so it is detached first.
     */
    private fun View.detached(): View {
        (parent as? ViewGroup)?.removeView(this)
        return this
    }

    /**
     * Switches the page to INSERT and shows the letters keyboard.
     */
    private fun startInsert() {
        step = SetEmailStep.INSERT
        showCustomKeyboard(emailField)
        // Focus is requested right away only if the field is already laid out; otherwise the
        // request waits for the next layout pass.
        if (emailField.isLaidOut && !emailField.isLayoutRequested) emailField.requestFocus()
        else emailField.doOnNextLayout { it.requestFocus() }
    }

    private fun setUpEmailField(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Any edit clears the error flag and restores the normal background, so the red
            // marking lasts only until the next keystroke.
            override fun afterTextChanged(s: Editable?) {
                emailError = false
                editText.setBackgroundResource(R.drawable.edittext_lorrerio_background)
            }
        })

        editText.setOnClickListener {
            val et = it as EditText
            // The first tap on an unfocused field moves the cursor to the end of the text.
            if (!et.hasFocus()) et.setSelection(et.text.length)
            showCustomKeyboard(it)
        }

        // Lets the touch move the cursor without bringing up the system keyboard
        editText.setOnTouchListener { v, event ->
            val et = v as EditText
            // Switching briefly to TYPE_NULL lets the EditText place the cursor for this touch
            // without the input method opening; the original type is restored right after.
            // Returning true consumes the event; the onTouchEvent call above already runs the
            // normal touch handling, including the click listener.
            val savedInputType = et.inputType
            et.inputType = InputType.TYPE_NULL
            et.onTouchEvent(event)
            et.inputType = savedInputType
            showCustomKeyboard(v)
            true
        }

        // Returning false from onCreateActionMode stops the text-selection action bar from
        // appearing.
        editText.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) = Unit
        }
    }

    private fun handleKeyboard() {
        // Keeps the system keyboard hidden for the activity window.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        am = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        lettersKeyboard.keyboard = Keyboard(requireContext(), R.xml.qwertyemail)
        domainsKeyboard.keyboard = Keyboard(requireContext(), R.xml.qwerty_emaildomain)
        lettersKeyboard.isPreviewEnabled = false
        domainsKeyboard.isPreviewEnabled = false
        // Both keyboards use the same adapter, which forwards only the key code.
        lettersKeyboard.setOnMKeyboardActionListener(keyListener { onLetterKey(it) })
        domainsKeyboard.setOnMKeyboardActionListener(keyListener { onDomainKey(it) })
    }

    private fun keyListener(onKey: (Int) -> Unit) = object : KeyboardView.OnKeyboardActionListener {
        override fun onKey(primaryCode: Int, keyCodes: IntArray?) = onKey.invoke(primaryCode)
        override fun onPress(primaryCode: Int) = Unit
        override fun onRelease(primaryCode: Int) = Unit
        override fun onText(text: CharSequence?) = Unit
        override fun swipeLeft() = Unit
        override fun swipeRight() = Unit
        override fun swipeDown() = Unit
        override fun swipeUp() = Unit
    }

    /**
     * selectionStart is coerced to 0 because it is -1 when the field has no selection.
     */
    private fun onLetterKey(code: Int) {
        requireActivity().onUserInteraction()
        if (saving) return
        Utils.playClick(code, requireContext())
        val editable = emailField.text
        val start = emailField.selectionStart.coerceAtLeast(0)
        when (code) {
            -5 -> if (start > 0) editable.delete(start - 1, start)
            -3 -> hideCustomKeyboard()
            -4 -> emailInserted(editable.toString())
            505 -> editable.insert(start, ".com")
            504 -> editable.insert(start, ".it")
            // Example: "mario@gm" with the cursor at 8. delEmailDomain finds "@" at 5 and deletes
            // 5..8, leaving "mario"; then "@" is inserted at the new cursor, giving "mario@", and
            // the domain keyboard is shown. With no "@" in the text, only the "@" is inserted.
            KEY_AT -> {
                delEmailDomain(start, false)
                editable.insert(emailField.selectionStart.coerceAtLeast(0), "@")
                showDomains(true)
            }
            else -> editable.insert(start, code.toChar().toString())
        }
    }

    /**
     * Unlike onLetterKey, this handler does not call onUserInteraction.
     */
    private fun onDomainKey(code: Int) {
        if (saving) return
        Utils.playClick(code, requireContext())
        when (code) {
            KEY_LETTERS -> { showDomains(false); return }
            501 -> insertDomain("gmail.com")
            502 -> insertDomain("hotmail.it")
            503 -> insertDomain("libero.it")
            504 -> insertDomain("yahoo.it")
            505 -> insertDomain("hotmail.com")
            506 -> insertDomain("alice.it")
            -5 -> {
                // The deletion runs only when the cursor is past position 0.
                val start = emailField.selectionStart
                if (start > 0) delEmailDomain(start, true)
            }
        }
    }

    private fun insertDomain(domain: String) {
        val editable = emailField.text
        val start = emailField.selectionStart.coerceAtLeast(0)
        editable.insert(start, if (!editable.endsWith("@")) "@$domain" else domain)
        showDomains(false)
    }

    /**
     * Deletes from the last "@" up to start when that "@" lies at or before start; otherwise, only
     * when isDel is true, deletes the single character before start.
     */
    private fun delEmailDomain(start: Int, isDel: Boolean) {
        val s = emailField.text
        val dataStart = s.lastIndexOf("@")
        if (dataStart in 0..start) {
            s.delete(dataStart, start)
        } else if (isDel) {
            s.delete(start - 1, start)
        }
    }

    private fun showDomains(show: Boolean) {
        domainsKeyboard.visibility = if (show) View.VISIBLE else View.GONE
        lettersKeyboard.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun emailInserted(email: String) {
        // With no current user, the confirm key does nothing.
        val currUser = this.currUser ?: return
        if (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // The in-memory CurrentUser is changed before the request; a failed save puts the old
            // values back.
            val oldEmail = currUser.email
            val oldEmailExists = currUser.isEmail_exists
            val oldBenefitsDisallowed = currUser.isBenefits_disallawed
            currUser.email = email
            currUser.isEmail_exists = true
            currUser.isBenefits_disallawed = false
            // Only the email is set on the object sent with the request.
            val userToModify = User()
            userToModify.email = email

            saving = true
            RestClient.getInstance().postUserSync(currUser.id, userToModify, object : GenericCallback<GenericError<*>> {
                override fun success(genericError: GenericError<*>) {
                    saving = false
                    // On success, stores the current user through RealmManager, tells the hosting
                    // TappActivity about the change, and closes the dialog.
                    RealmManager.getInstance(root.context.applicationContext).addCurrentUser()
                    if (activity != null) {
                        (activity as TappActivity).emailChanged()
                        dismiss()
                    }
                }

                override fun failure(error: Int, message: String) {
                    saving = false
                    currUser.email = oldEmail
                    currUser.isEmail_exists = oldEmailExists
                    currUser.isBenefits_disallawed = oldBenefitsDisallowed
                    // A failure message containing "Email" is shown as an email error and turns
                    // the field red; any other message gets the generic error. Both appear in a
                    // 10000 ms snackbar.
                    val err = if (message.contains("Email")) {
                        emailField.setBackgroundResource(R.drawable.edittext_lorrerio_background_red)
                        R.string.error_profile_email
                    } else R.string.error_generic
                    TappUtils.showSnackBarError(activity, root, SNACKBAR_DURATION, err)
                }
            })
            // Posted right after the request is sent, whatever its outcome.
            RestClient.getInstance().postEvent(
                Event(activity, "benefits_disallawed", "set_email", "user", currUser.id)
            )
        } else {
            // Empty or malformed text sends nothing; the flag and red background stay until the
            // next edit.
            emailError = true
            emailField.setBackgroundResource(R.drawable.edittext_lorrerio_background_red)
        }
    }

    /**
     * Only changes state; the page decides what to hide.
     */
    private fun hideCustomKeyboard() {
        keyboardVisible = false
    }

    /**
     * Always returns to the letters keyboard and closes any system input method open on the view's
     * window.
     */
    private fun showCustomKeyboard(v: View?) {
        keyboardVisible = true
        showDomains(false)
        if (v != null) {
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Tells the host activity, if any, that the dialog has closed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as TappActivity?)?.dialogDismissed()
    }

    override fun onResume() {
        super.onResume()
        // The full-screen size is applied on every resume.
        dialog!!.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun getTheme() = R.style.AnimatedDialog

    companion object {
        /**
         * A null argument is stored as false.
         */
        fun newInstance(fromNoBenefits: Boolean?) = SetEmail().apply {
            arguments = Bundle().apply { putBoolean("fromNoBenefits", fromNoBenefits == true) }
        }
    }
}
