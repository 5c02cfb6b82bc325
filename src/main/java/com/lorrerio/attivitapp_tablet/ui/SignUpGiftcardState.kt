package com.lorrerio.attivitapp_tablet.ui

/**
 * The text of the result screen: the [welcome] message.
 */
data class SignUpGiftcardState(
    val welcome: String,
)
