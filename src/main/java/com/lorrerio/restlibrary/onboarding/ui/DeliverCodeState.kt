/*
 * State of the "send the code again" button of the pairing step: whether a send is in flight,
 * and the remaining cooldown as a label ("2:10"), null once the button may be used again.
 */
package com.lorrerio.restlibrary.onboarding.ui

data class DeliverCodeState(
    val isDelivering: Boolean,
    val cooldownLabel: String?,
) {
    /** The page shows its spinner while a send is in flight. */
    val loading: Boolean get() = isDelivering
}
