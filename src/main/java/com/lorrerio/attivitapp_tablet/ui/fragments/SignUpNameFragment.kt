/*
 * Collects a sign-up first and last name inside a FrameLayout whose only child is a ComposeView
 * rendering SignUpNamePage, with the two inflated EditText wrappers embedded in the page through
 * AndroidView. Error flags are Compose state that the page reads: onError sets them, and any text
 * edit clears them. Names are prefilled from CurrentUser when the view is created and written back
 * in onPause. onNext advances the host activity only when both fields are non-empty. Field input
 * behaviour comes from the host, so the fragment must be attached to a SignUpActivity.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.SignUpActivity
import com.lorrerio.restlibrary.communications.StatusManager
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme

class SignUpNameFragment : Fragment() {
    private lateinit var nameEdit: EditText
    private lateinit var lastNameEdit: EditText
    private lateinit var firstNameWrapper: View
    private lateinit var lastNameWrapper: View

    /**
     * Compose state, so changing these recomposes SignUpNamePage, which shows the error alongside
     * the red backgrounds set directly on the EditTexts.
     */
    private var firstNameError by mutableStateOf(false)
    private var lastNameError by mutableStateOf(false)

    /**
     * The cast throws if the fragment is hosted by any other activity, and requireActivity throws
     * while detached.
     */
    private val signUpActivity: SignUpActivity
        get() = requireActivity() as SignUpActivity

    // Hosts an inflated view inside Compose, detaching it from any previous parent first
    @Composable
    private fun hostField(modifier: Modifier, view: View) {
        // The factory ignores ctx and returns the same View instance, so text and listeners
        // survive; a View can have only one parent, hence the removal.
        AndroidView(
            factory = { ctx ->
                (view.parent as? ViewGroup)?.removeView(view)
                view
            },
            modifier = modifier
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Resetting here matters because a recreated view would otherwise show stale errors left
        // on the same fragment instance.
        firstNameError = false
        lastNameError = false

        val ctx = requireContext()
        val root = FrameLayout(ctx)

        // Inflated with root only for layout params and attachToRoot false; Compose attaches them
        // later through hostField.
        firstNameWrapper = inflater.inflate(R.layout.view_sign_up_name_field, root, false)
        lastNameWrapper = inflater.inflate(R.layout.view_sign_up_lastname_field, root, false)

        nameEdit = firstNameWrapper.findViewById<EditText>(R.id.name_editext)!!
        lastNameEdit = lastNameWrapper.findViewById<EditText>(R.id.lastname_editext)!!

        setUpField(nameEdit)
        setUpField(lastNameEdit)

        // Returns false so the touch is not consumed; only ACTION_DOWN is reported to the
        // activity.
        root.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN)
                requireActivity().onUserInteraction()
            false
        }

        val shopData = StatusManager.currentShopData.value!!
        // With no custom_theme both colors are null and the page receives null.
        val primaryColor = shopData.custom_theme?.let { Color(it.primaryColorInt) }
        val onPrimaryColor = shopData.custom_theme?.let { Color(it.onPrimaryColorInt) }

        val composeView = ComposeView(ctx).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                LorrerioTheme {
                    SignUpNamePage(
                        firstNameError = firstNameError,
                        lastNameError = lastNameError,
                        onNext = ::onNext,
                        firstNameField = { mod -> hostField(mod, firstNameWrapper) },
                        lastNameField = { mod -> hostField(mod, lastNameWrapper) },
                        buttonColor = primaryColor,
                        buttonContentColor = onPrimaryColor,
                    )
                }
            }
        }
        root.addView(composeView)

        // Watchers are already attached at this point, so setText fires onTextChanged, which only
        // clears the error state that was reset anyway.
        if (com.lorrerio.restlibrary.model.CurrentUser.getInstance()?.getFirst_name() != null)
            nameEdit.setText(com.lorrerio.restlibrary.model.CurrentUser.getInstance()!!.getFirst_name())
        if (com.lorrerio.restlibrary.model.CurrentUser.getInstance()?.getLast_name() != null)
            lastNameEdit.setText(com.lorrerio.restlibrary.model.CurrentUser.getInstance()!!.getLast_name())

        // Focus the first name field with the cursor at the end once it is attached
        if (nameEdit.isAttachedToWindow) {
            // Posting defers focus until the view is attached and laid out; isAdded skips the work
            // if the fragment was removed meanwhile.
            nameEdit.post {
                if (!isAdded) return@post
                nameEdit.requestFocus()
                nameEdit.setSelection(nameEdit.text.length)
            }
        } else {
            nameEdit.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself, so focus is requested once per attach.
                    v.removeOnAttachStateChangeListener(this)
                    nameEdit.post {
                        if (!isAdded) return@post
                        nameEdit.requestFocus()
                        nameEdit.setSelection(nameEdit.text.length)
                    }
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
        }

        return root
    }

    private fun setUpField(field: EditText) {
        field.onFocusChangeListener = signUpActivity.focusListener
        field.setOnClickListener(signUpActivity.clickListener)
        field.setOnTouchListener(signUpActivity.touchListener)
        // The system soft keyboard is not shown on focus; focus, click, touch and selection
        // handling come from the activity.
        field.showSoftInputOnFocus = false
        field.customSelectionActionModeCallback = signUpActivity.actionMode
        field.inputType = InputType.TYPE_CLASS_TEXT
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An edit in either field clears both errors and both backgrounds, which needs
                // nameEdit and lastNameEdit assigned before any text change.
                firstNameError = false
                lastNameError = false
                nameEdit.setBackgroundResource(R.drawable.edittext_lorrerio_background)
                lastNameEdit.setBackgroundResource(R.drawable.edittext_lorrerio_background)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Passed to SignUpNamePage as its next action.
     */
    fun onNext() {
        if (!onError()) {
            signUpActivity.nextStep()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the current text even when empty; nothing is saved when there is no current user.
        if (com.lorrerio.restlibrary.model.CurrentUser.getInstance() != null) {
            com.lorrerio.restlibrary.model.CurrentUser.getInstance()!!.setFirst_name(nameEdit.text.toString())
            com.lorrerio.restlibrary.model.CurrentUser.getInstance()!!.setLast_name(lastNameEdit.text.toString())
        }
    }

    /**
     * Returns true when either field is empty; text that is only spaces passes. Both empty: both
     * turn red, focus moves to last name, and the result is true.
     */
    fun onError(): Boolean {
        var fail = false
        if (nameEdit.text.isEmpty()) {
            firstNameError = true
            nameEdit.setBackgroundResource(R.drawable.edittext_lorrerio_background_red)
            fail = true
        }
        if (lastNameEdit.text.isEmpty()) {
            lastNameError = true
            lastNameEdit.setBackgroundResource(R.drawable.edittext_lorrerio_background_red)
            lastNameEdit.requestFocus()
            fail = true
        }
        return fail
    }
}
