/*
 * Immutable sign-up form state updated via copy(); consent defaults to null, distinct from an
 * explicit false.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

data class SignUpResultState(
    val phone: String? = null,
    val email: String? = null,
    val birthday: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val consent: Boolean? = null,
    val consentError: Boolean = false,
    val giftcard: Boolean = false,
)
