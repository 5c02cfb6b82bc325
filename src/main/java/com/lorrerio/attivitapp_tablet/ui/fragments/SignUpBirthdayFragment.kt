/*
 * Collects a birthday in a sign-up flow as day, month and year fields, by placing inflated
 * EditText views inside a Compose page. onCreateView builds a FrameLayout root and inflates the
 * three field wrappers. It wires the fields to listeners owned by the hosting SignUpActivity, then
 * adds a ComposeView that places the fields through AndroidView. A birthday already on CurrentUser
 * is split back into the fields. onNext checks the fields, writes a "dd-MM-yyyy" string to
 * CurrentUser and asks the activity to advance.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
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
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SignUpBirthdayFragment : Fragment() {
    /**
     * Re-read on every access, and it throws ClassCastException if the host activity is not a
     * SignUpActivity.
     */
    private val signUpActivity get() = requireActivity() as SignUpActivity

    /**
     * Compose state, so setting it to true in onNext recomposes SignUpBirthdayPage with the error
     * shown.
     */
    private var showError by mutableStateOf(false)
    /**
     * Inflated again on each onCreateView and later moved into the Compose tree by hostField.
     */
    private lateinit var dayWrapper: View
    private lateinit var monthWrapper: View
    private lateinit var yearWrapper: View
    internal lateinit var dayEdit: EditText
    private lateinit var monthEdit: EditText
    private lateinit var yearEdit: EditText
    /** The month names that the month keyboard writes, in the app's language. */
    private val monthNames = listOf(
        R.string.keyboard_january, R.string.keyboard_february, R.string.keyboard_march, R.string.keyboard_april,
        R.string.keyboard_may, R.string.keyboard_june, R.string.keyboard_july, R.string.keyboard_august,
        R.string.keyboard_september, R.string.keyboard_october, R.string.keyboard_november, R.string.keyboard_december
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        showError = false
        val root = FrameLayout(requireContext())
        // Inflated with root only to get layout params (attach false); hostField attaches each
        // wrapper later.
        dayWrapper = inflater.inflate(R.layout.view_sign_up_birthday_day_field, root, false)
        monthWrapper = inflater.inflate(R.layout.view_sign_up_birthday_month_field, root, false)
        yearWrapper = inflater.inflate(R.layout.view_sign_up_birthday_year_field, root, false)

        dayEdit = dayWrapper.findViewById<EditText>(R.id.signup_birthday_day)!!
        monthEdit = monthWrapper.findViewById<EditText>(R.id.signup_birthday_month)!!
        yearEdit = yearWrapper.findViewById<EditText>(R.id.signup_birthday_year)!!

        // Returning false leaves the touch unconsumed, so children still get it; only ACTION_DOWN
        // is reported as user interaction.
        root.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN)
                requireActivity().onUserInteraction()
            false
        }

        dayEdit.onFocusChangeListener = signUpActivity.dayFocusChangeListener
        monthEdit.onFocusChangeListener = signUpActivity.monthFocusChangeListener
        yearEdit.onFocusChangeListener = signUpActivity.yearFocusChangeListener

        val currentField = listOf(dayEdit, monthEdit, yearEdit)
        currentField.forEach {
            it.setOnTouchListener(signUpActivity.touchListener)
            // Stops the system soft keyboard from opening when a field gains focus.
            it.showSoftInputOnFocus = false
            it.customSelectionActionModeCallback = signUpActivity.actionMode
        }

        // With no current shop or theme, both colors stay null and the page gets null color
        // arguments.
        val currentShop = StatusManager.currentShopData.value
        val customTheme = currentShop?.custom_theme
        val primaryColor = customTheme?.primaryColorInt?.let { Color(it) }
        val onPrimaryColor = customTheme?.onPrimaryColorInt?.let { Color(it) }

        val composeView = ComposeView(requireContext()).apply {
            // Keeps the composition alive across detach and releases it only when the view tree's
            // lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LorrerioTheme {
                    SignUpBirthdayPage(
                        showError = showError,
                        onNext = ::onNext,
                        onCancel = { signUpActivity.nextStep() },
                        dayField = { modifier -> hostField(modifier, dayWrapper) },
                        monthField = { modifier -> hostField(modifier, monthWrapper) },
                        yearField = { modifier -> hostField(modifier, yearWrapper) },
                        buttonColor = primaryColor,
                        buttonContentColor = onPrimaryColor
                    )
                }
            }
        }
        root.addView(composeView)

        // If current user present and birthday is set then handle it
        CurrentUser.getInstance()?.let {
            // For a stored birthday "05-03-1990", this fills day "05", month "Marzo" (in the
            // app's language) and year "1990".
            if (it.birthday != null)
                handleBirthday()
        }

        // Focus can only be requested once the field is in a window; post then defers it to a
        // later frame.
        if (dayEdit.isAttachedToWindow) {
            dayEdit.post {
                // The fragment may have been removed before the posted block runs.
                if (!isAdded) return@post
                dayEdit.requestFocus()
                dayEdit.setSelection(dayEdit.text.length)
            }
        } else {
            dayEdit.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Removed right away so focus is requested only on the first attach.
                    dayEdit.removeOnAttachStateChangeListener(this)
                    dayEdit.post {
                        if (!isAdded) return@post
                        dayEdit.requestFocus()
                        dayEdit.setSelection(dayEdit.text.length)
                    }
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        }
        return root
    }

    // Hosts an already inflated field view, detaching it from any previous parent first
    @Composable
    private fun hostField(modifier: Modifier, view: View) {
        // A view can have only one parent, so the factory detaches the wrapper from any previous
        // parent before Compose adopts the same instance.
        AndroidView(
            factory = {
                (view.parent as? ViewGroup)?.removeView(view)
                view
            },
            modifier = modifier
        )
    }

    internal fun onNext() {
        // Only emptiness is checked here; a date that does not exist (or non-numeric day or year
        // text, whose toInt throws) shows the error from onBirthdayInserted.
        if (dayEdit.text.isNotEmpty() &&
            monthEdit.text.isNotEmpty() &&
            yearEdit.text.isNotEmpty()
        ) {
            try { onBirthdayInserted() } catch (e: IllegalArgumentException) { showError = true; return }
            signUpActivity.nextStep()
        } else {
            showError = true
        }
    }

    private fun handleBirthday() {
        // Callers reach this only when an instance with a non-null birthday exists; fewer than
        // three "-" parts throws IndexOutOfBoundsException.
        val birthday = CurrentUser.getInstance()!!.birthday
        val dateSplit = birthday.split("-")
        dayEdit.setText(dateSplit[0])
        monthEdit.setText(dateSplit[1].toIntOrNull()?.let { monthNames.getOrNull(it - 1) }?.let { getString(it) } ?: dateSplit[1])
        yearEdit.setText(dateSplit[2])
    }

    // Memorizza come DATA DI NASCITA, il campo digitato in fase di registrazione
    fun onBirthdayInserted() {
        val calendar = Calendar.getInstance()
        val year = yearEdit.text.toString().toInt()
        val month = getMonthInt(monthEdit.text.toString())
        val day = dayEdit.text.toString().toInt()
        // Month is zero-based. A day that the month lacks, e.g. day 31 with month 3 (April), makes
        // the non-lenient Calendar throw IllegalArgumentException when its time is read.
        calendar.isLenient = false
        calendar.set(year, month, day)
        // Year "1990", month "Marzo" (2) and day "5" format as "05-03-1990".
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.ITALIAN)
        sdf.calendar = calendar
        CurrentUser.getInstance()?.birthday = sdf.format(calendar.time)
    }

    // Prende in input una stringa(nome del mese) e ritorna il numero del mese
    private fun getMonthInt(month: String): Int {
        // A month name of the app's other language is looked up among the keyboard's names; any
        // other text, including numbers, maps to 0 (January).
        return when (month) {
            "Gennaio" -> 0
            "Febbraio" -> 1
            "Marzo" -> 2
            "Aprile" -> 3
            "Maggio" -> 4
            "Giugno" -> 5
            "Luglio" -> 6
            "Agosto" -> 7
            "Settembre" -> 8
            "Ottobre" -> 9
            "Novembre" -> 10
            "Dicembre" -> 11
            else -> monthNames.indexOfFirst { getString(it) == month }.coerceAtLeast(0)
        }
    }
}
