/*
 * Reacts to the pairing-code delivery request. Both outcomes reset the Compose delivering flag and
 * show a long toast, while only success records the time in the shared view model.
 */
package com.lorrerio.restlibrary.onboarding

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.model.DeliverPairingCodeResponse
import com.lorrerio.restlibrary.utils.GenericCallback

fun setIsDelivering(isDelivering: MutableState<Boolean>, value: Boolean) {
    isDelivering.value = value
}

/**
 * Deliver pairing code callback: clears the delivering flag, records the delivery
 * timestamp and shows which channels the code was sent through.
 */
class VerificationCallback(
    private val viewModel: OnboardingViewModel,
    private val context: Context,
    private val isDeliveringDelegate: MutableState<Boolean>
) : GenericCallback<DeliverPairingCodeResponse> {

    override fun success(response: DeliverPairingCodeResponse) {
        setIsDelivering(isDeliveringDelegate, false)
        // The time is wall-clock milliseconds, so the stored value shifts if the device clock is
        // changed.
        viewModel.setDeliverCodeAt(System.currentTimeMillis())
        Toast.makeText(context, response.channels.deliverChannelsMessage(), Toast.LENGTH_LONG)
            .show()
    }

    /**
     * The error code and server message are ignored; the user always sees the same generic
     * delivery-error text.
     */
    override fun failure(error_code: Int?, message: String?) {
        setIsDelivering(isDeliveringDelegate, false)
        Toast.makeText(context, R.string.onboarding_verification_deliver_error, Toast.LENGTH_LONG).show()
    }
}
