/*
 * Handles the login response for the onboarding screen. It always hides the progress indicator,
 * then either publishes an error string resource through a Compose state or stores the user and
 * advances the wizard.
 */
package com.lorrerio.restlibrary.onboarding

import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.model.LoginUser
import com.lorrerio.restlibrary.utils.GenericCallback

fun setLoginError(errorRes: MutableState<Int?>, @StringRes resourceId: Int?) {
    errorRes.value = resourceId
}

class LoginCallback(
    private val viewModel: OnboardingViewModel,
    private val errorResDelegate: MutableState<Int?>
) : GenericCallback<LoginUser> {

    override fun success(loginUser: LoginUser) {
        viewModel.setShowProgress(false)
        // A null or empty shop list counts as a failure: the user is not stored and the step does
        // not change.
        if (loginUser.shops.isNullOrEmpty()) {
            setLoginError(errorResDelegate, R.string.login_error_shops_missing)
            return
        }
        setLoginError(errorResDelegate, null)
        viewModel.setLoginUser(loginUser)
        viewModel.navigateToNextStep()
    }

    override fun failure(error_code: Int?, message: String?) {
        viewModel.setShowProgress(false)
        setLoginError(errorResDelegate, R.string.login_error)
    }
}
