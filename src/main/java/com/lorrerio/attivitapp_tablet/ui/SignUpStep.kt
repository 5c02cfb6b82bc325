/*
 * Links each wizard step to its title string resource and to a fragment. SignUpFlow decides which
 * of these steps appear.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpBirthdayFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpChooseFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpNameFragment
import com.lorrerio.attivitapp_tablet.ui.fragments.SignUpResultFragment

/**
 * A step of the sign-up wizard, in the order it is shown.
 *
 * Not every step is always there: the actual order is built by [SignUpFlow],
 * which leaves out [CHOOSE] when starting from the phone and adds [BIRTHDAY]
 * only when asked for.
 */
enum class SignUpStep(
    @StringRes
    val title: Int,
) {
    CHOOSE(R.string.signup_title),
    NAME(R.string.signup_title_names),
    BIRTHDAY(R.string.signup_birthday),
    RESULT(R.string.signup_title_result);

    /**
     * Builds a new fragment on every call. The when has no else branch, so a new constant without
     * a case here fails to compile.
     */
    fun newFragment(): Fragment = when (this) {
        CHOOSE -> SignUpChooseFragment()
        NAME -> SignUpNameFragment()
        BIRTHDAY -> SignUpBirthdayFragment()
        RESULT -> SignUpResultFragment()
    }
}
