/*
 * On a successful verification submit, hides the progress indicator and advances the wizard; the
 * returned token string is not used here.
 */
package com.lorrerio.restlibrary.onboarding

import com.lorrerio.restlibrary.utils.GenericCallback

class VerificationSubmitCallback(
    private val viewModel: OnboardingViewModel
) : GenericCallback<String> {

    override fun success(ablyToken: String) {
        viewModel.setShowProgress(false)
        viewModel.navigateToNextStep()
    }

    override fun failure(error_code: Int?, message: String?) {
        viewModel.setShowProgress(false)
    }
}
