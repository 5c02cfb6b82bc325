/*
 * Private constants for key handling, snackbar length, and idle and confirmed timeouts.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.util.TypedValue
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.TappUtils
import com.lorrerio.attivitapp_tablet.ui.TappActivity
import com.lorrerio.restlibrary.attivitapp.RestClient
import com.lorrerio.restlibrary.attivitapp.realm.RealmManager
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.GenericError
import com.lorrerio.restlibrary.model.User
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.GenericCallback
import com.lorrerio.restlibrary.utils.LocaleHelper
import com.lorrerio.restlibrary.utils.Utils
import com.lorrerio.restlibrary.view.Keyboard
import com.lorrerio.restlibrary.view.KeyboardView

/** UI layout / key constants */
private const val KEY_AT = 64

private const val KEY_LETTERS = -10
private const val SNACKBAR_DURATION = 10_000

/** Timers */
private const val IDLE_TIMEOUT = 30_000L

private const val CONFIRMED_TIMEOUT = 180_000L

/*
 * Shows a full-screen dialog that cannot be cancelled, where the current user replaces their email
 * address using two on-screen keyboards: one for letters and one for domains. The system keyboard
 * is not used. onCreateView builds a FrameLayout that holds a ComposeView, which embeds the
 * inflated EditText and keyboard layout through AndroidView, and the page reads the email, editing
 * and saving state. Key presses go through onLetterKey and onDomainKey, which edit the field's
 * text, swap keyboards, or call the shared onEnter lambda. The first enter starts editing and the
 * next ones validate and post the address. A timeout on the main thread closes the dialog when the
 * user is idle.
 */
/**
 * The email, editing and saving fields are Compose mutable state, so assigning them recomposes
 * EmailNotExistsPage without any manual view updates.
 */
class EmailNotExistsDialog : BaseDialogFragment() {
    private var currUser: CurrentUser? = null
    /**
     * Bound to the main looper, so dismissRunnable runs on the UI thread, where dismissing a
     * dialog is allowed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var lettersKeyboard: KeyboardView
    private lateinit var domainsKeyboard: KeyboardView
    private lateinit var newEmail: EditText
    /**
     * This is the address shown on the page, loaded from the current user in onResume; it is
     * separate from the text typed into newEmail.
     */
    private var email by mutableStateOf("")
    private var editing by mutableStateOf(false)
    private var saving by mutableStateOf(false)
    /**
     * The timeout may fire after the dialog has closed or the activity has gone, so it only
     * dismisses a dialog that is still showing in a live activity, and it tolerates state that was
     * already saved.
     */
    private val dismissRunnable = Runnable {
        if (dialog?.isShowing == true && activity?.isDestroyed == false) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Back and outside taps do nothing, so the dialog closes only through the page callbacks,
        // key -6, a successful save or the timeout.
        isCancelable = false
        // requestFeature must run before content is added to the window, which is why the window
        // is set up before any view is built.
        with(dialog!!.window!!) {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            WindowCompat.getInsetsController(this, decorView).hide(
                WindowInsetsCompat.Type.systemBars()
            )
        }
        requireContext()
        currUser = CurrentUser.getInstance()
        editing = false
        saving = false
        val root = FrameLayout(inflater.context)
        // The root is passed only for layout parameters; the field is not attached here but is
        // later placed inside the Compose tree.
        newEmail = inflater.inflate(R.layout.view_email_field, root, false) as EditText
        setUpEmailField(newEmail)
        val keyboardView = inflater.inflate(R.layout.view_email_keyboard, root, false)
        lettersKeyboard = keyboardView.findViewById<KeyboardView>(R.id.keyboardview)!!
        domainsKeyboard = keyboardView.findViewById<KeyboardView>(R.id.keyboardview_big)!!
        // The shop's theme color string is parsed with parseColor; when the shop, its theme or the
        // color is missing or unreadable, a fixed orange is used.
        val primary = StatusManager.getCurrentShopData().value?.custom_theme?.primaryColor
            ?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
            ?: Color(0xFFEC720B)
        val titleSize = titleSizeOverride()
        // Captured by onEnter and never reset, so the first enter switches the page to editing and
        // every later enter validates and saves.
        var showEdit = false
        // Any enter restarts the idle timeout with a longer 180000 ms (3 minute) window, replacing
        // the 30 second one.
        val onEnter = {
            handler.removeCallbacks(dismissRunnable)
            handler.postDelayed(dismissRunnable, CONFIRMED_TIMEOUT)
            if (showEdit) {
                validateAndSave(root)
            } else {
                showEdit = true
                startEditing()
            }
            Unit
        }
        setUpKeyboards(onEnter)
        val content = ComposeView(inflater.context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not when
            // the view is detached, so the embedded views survive temporary detachment.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                LorrerioTheme {
                    // The AndroidView factories detach the field and keyboard from any previous
                    // parent first, because a view that still has a parent cannot be added to
                    // another one if a factory runs again.
                    EmailNotExistsPage(
                        email = email,
                        editing = editing,
                        saving = saving,
                        confirmColor = primary,
                        onNotNow = { dismiss() },
                        onConfirm = onEnter,
                        onBack = { dismiss() },
                        emailField = { modifier ->
                            AndroidView(
                                factory = { detachFromParent(newEmail) },
                                modifier = modifier
                            )
                        },
                        keyboard = { modifier ->
                            AndroidView(
                                factory = { detachFromParent(keyboardView) },
                                modifier = modifier
                            )
                        },
                        titleSize = titleSize
                    )
                }
            }
        }
        root.addView(content)
        // This is the first idle timeout: with no input for 30 seconds the dialog closes.
        handler.postDelayed(dismissRunnable, IDLE_TIMEOUT)
        return super.onCreateView(root)
    }

    override fun onResume() {
        super.onResume()
        // With no current user there is nothing to edit, so the dialog closes. Otherwise the
        // window is sized to fill the screen and the shown email is refreshed on every resume.
        val user = currUser
        if (user == null) {
            dismiss()
        } else {
            dialog!!.window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            email = user.email.orEmpty()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Removes the pending timeout so it cannot fire after this dialog is gone, then tells the
        // hosting activity.
        handler.removeCallbacks(dismissRunnable)
        (activity as TappActivity?)?.dialogDismissed()
    }

    /**
     * Returns the same view so it can be used directly as an AndroidView factory result.
     */
    private fun detachFromParent(view: View): View {
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }

    /**
     * Only the "es" locale gets an explicit title size; Unspecified lets the page keep its default
     * size.
     */
    private fun titleSizeOverride(): TextUnit =
        if (LocaleHelper.getLocale(requireContext()) == "es")
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, resources.displayMetrics).sp
        else TextUnit.Unspecified

    /**
     * When editing is switched on the page may not have laid out the field yet, so focus is
     * requested after its next layout. The listener removes itself so it runs only once.
     */
    private fun startEditing() {
        editing = true
        val field = newEmail
        if (field.isLaidOut && !field.isLayoutRequested) {
            field.requestFocus()
        } else {
            field.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    view.requestFocus()
                }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpEmailField(email: EditText) {
        // Hardware key events restart the 30 second timeout; returning false leaves the key to be
        // handled normally.
        email.setOnKeyListener { _, _, _ ->
            handler.removeCallbacks(dismissRunnable)
            handler.postDelayed(dismissRunnable, IDLE_TIMEOUT)
            false
        }
        // inputType is TYPE_NULL only while the touch is processed, so the cursor still moves but
        // the system soft keyboard is not opened; the event is always consumed.
        email.setOnTouchListener { view, event ->
            val editText = view as EditText
            val inputType = editText.inputType
            editText.inputType = InputType.TYPE_NULL
            editText.onTouchEvent(event)
            editText.inputType = inputType
            true
        }
        // Returning false from onCreateActionMode stops the copy/paste toolbar from appearing on
        // long press or selection.
        email.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = false
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
    }

    /**
     * Uses Android's EMAIL_ADDRESS pattern; for example "mario@" fails, so the field shows the
     * validation error and keeps focus.
     */
    private fun validateAndSave(root: View) {
        if (Patterns.EMAIL_ADDRESS.matcher(newEmail.text).matches()) {
            saveEmail(root)
        } else {
            newEmail.error = getString(R.string.form_validator_email)
            newEmail.requestFocus()
        }
    }

    /**
     * The cached user's email changes before the request is sent, and the request body carries
     * only the new address. saving blocks both key handlers until a callback clears it.
     */
    private fun saveEmail(root: View) {
        val user = currUser ?: return
        val context = requireActivity()
        val newAddress = newEmail.text.toString()
        val oldAddress = user.email
        user.email = newAddress
        val currentUser = User().apply {
            setEmail(newAddress)
        }
        saving = true
        RestClient.getInstance().postUserSync(
            user.id,
            currentUser,
            object : GenericCallback<GenericError<*>> {
                // Marks the email as existing, persists the current user through Realm, notifies
                // the activity and closes the dialog.
                override fun success(genericError: GenericError<*>) {
                    saving = false
                    CurrentUser.getInstance()?.setEmail_exists(true)
                    RealmManager.getInstance(context).addCurrentUser()
                    (activity as TappActivity?)?.emailChanged()
                    dismiss()
                }

                // The match is case-sensitive on "Email". Such errors turn the field red and show
                // the email-specific message, other errors show the generic one, and the snackbar
                // lasts 10 seconds.
                override fun failure(error_code: Int?, message: String) {
                    saving = false
                    user.email = oldAddress
                    val resId = if (message.contains("Email")) {
                        newEmail.setBackgroundResource(R.drawable.edittext_lorrerio_background_red)
                        R.string.error_profile_email
                    } else {
                        R.string.error_generic
                    }
                    TappUtils.showSnackBarError(activity, root, SNACKBAR_DURATION, resId)
                }
            }
        )
    }

    /**
     * Key previews are off on both keyboards. Only onKey carries behaviour; the other listener
     * callbacks are intentionally empty.
     */
    private fun setUpKeyboards(onEnter: () -> Unit) {
        val ctx = requireContext()
        val qwertyemail = Keyboard(ctx, R.xml.qwertyemail_dialog)
        val qwerty_domain = Keyboard(ctx, R.xml.qwerty_emaildomain)
        lettersKeyboard.setKeyboard(qwertyemail)
        domainsKeyboard.setKeyboard(qwerty_domain)
        lettersKeyboard.setPreviewEnabled(false)
        domainsKeyboard.setPreviewEnabled(false)
        lettersKeyboard.setOnMKeyboardActionListener(
            object : KeyboardView.OnKeyboardActionListener {
                override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                    onLetterKey(primaryCode, onEnter)
                }

                override fun onPress(keyCode: Int) {}
                override fun onRelease(keyCode: Int) {}
                override fun onText(text: CharSequence?) {}
                override fun swipeLeft() {}
                override fun swipeRight() {}
                override fun swipeDown() {}
                override fun swipeUp() {}
            }
        )
        domainsKeyboard.setOnMKeyboardActionListener(object :
            KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                onDomainKey(primaryCode)
            }

            override fun onPress(keyCode: Int) {}
            override fun onRelease(keyCode: Int) {}
            override fun onText(text: CharSequence?) {}
            override fun swipeLeft() {}
            override fun swipeRight() {}
            override fun swipeDown() {}
            override fun swipeUp() {}
        })
    }

    /**
     * onUserInteraction is reported even while saving, but no key has any effect until the save
     * finishes.
     */
    private fun onLetterKey(primaryCode: Int, onEnter: () -> Unit) {
        requireActivity().onUserInteraction()
        handler.removeCallbacks(dismissRunnable)
        handler.postDelayed(dismissRunnable, if (editing) CONFIRMED_TIMEOUT else IDLE_TIMEOUT)
        if (saving) return
        val ctx = requireContext()
        Utils.playClick(primaryCode, ctx)
        val ed = newEmail
        val editable = ed.text
        var start = ed.selectionStart
        // selectionStart is -1 when the field has no selection, so it is clamped to 0 and inserts
        // go to the start.
        if (start < 0) start = 0
        // Negative codes are control keys: -6 closes, -5 deletes the character before the cursor,
        // -4 is enter and -3 hides the letters keyboard. Any code without its own branch is
        // inserted as the character with that code point.
        when (primaryCode) {
            -6 -> dismiss()
            -5 -> if (start > 0) editable.delete(start - 1, start)
            -4 -> onEnter()
            -3 -> {
                lettersKeyboard.visibility = View.GONE
                lettersKeyboard.isEnabled = false
            }
            // Code 64 is '@'. Any existing "@domain" up to the cursor is removed first so only one
            // '@' remains. For example "a@b" with the cursor at 3 becomes "a", then "a@", and the
            // domains keyboard is shown.
            KEY_AT -> {
                deleteDomain(start, false)
                // selectionStart is read again because the deletion may have moved the cursor.
                editable.insert(ed.selectionStart.coerceAtLeast(0), "@")
                showDomains(true)
            }
            504 -> editable.insert(start, ".it")
            505 -> editable.insert(start, ".com")
            else -> editable.insert(start, primaryCode.toChar().toString())
        }
    }

    /**
     * Unlike letter keys, domain keys do not report onUserInteraction. -5 removes the whole domain
     * back to the '@', and -10 returns to the letters keyboard.
     */
    private fun onDomainKey(primaryCode: Int) {
        handler.removeCallbacks(dismissRunnable)
        handler.postDelayed(dismissRunnable, if (editing) CONFIRMED_TIMEOUT else IDLE_TIMEOUT)
        if (saving) return
        val ctx = requireContext()
        Utils.playClick(primaryCode, ctx)
        when (primaryCode) {
            -5 -> {
                val start = newEmail.selectionStart
                if (start > 0) deleteDomain(start, true)
            }
            KEY_LETTERS -> showDomains(false)
            501 -> insertDomain("gmail.com")
            502 -> insertDomain("hotmail.it")
            503 -> insertDomain("libero.it")
            504 -> insertDomain("yahoo.it")
            505 -> insertDomain("hotmail.com")
            506 -> insertDomain("alice.it")
        }
    }

    private fun insertDomain(domain: String) {
        val editable = newEmail.text
        val start = newEmail.selectionStart
        editable.insert(
            start.coerceAtLeast(0),
            if (editable.endsWith("@")) domain else "@$domain"
        )
        showDomains(false)
    }

    /**
     * When there is no '@' before the cursor, deleteLast removes one character; otherwise the text
     * from the last '@' up to the cursor goes. For example "x@gm" with the cursor at 4 becomes
     * "x".
     */
    private fun deleteDomain(start: Int, deleteLast: Boolean) {
        val editable = newEmail.text
        val at = editable.lastIndexOf("@")
        if (at < 0 || at > start) {
            if (deleteLast) editable.delete(start - 1, start)
        } else {
            editable.delete(at, start)
        }
    }

    /**
     * The two keyboards are always shown one at a time, never both.
     */
    private fun showDomains(show: Boolean) {
        domainsKeyboard.visibility = if (show) View.VISIBLE else View.GONE
        lettersKeyboard.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Does not call super, so no state is saved.
    }

    override fun getTheme() = R.style.AnimatedDialog
}
