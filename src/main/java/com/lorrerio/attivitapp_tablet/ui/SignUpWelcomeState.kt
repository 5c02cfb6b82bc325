package com.lorrerio.attivitapp_tablet.ui

/**
 * The text of the welcome screen: the greeting and the line that invites you to
 * sign up.
 */
data class SignUpWelcomeState(
    val greeting: String,
    val invitation: String,
)
