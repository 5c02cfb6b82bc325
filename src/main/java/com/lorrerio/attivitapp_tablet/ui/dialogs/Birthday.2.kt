/*
 * File-private constants: a sound delay and the fromProfile argument key.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

private const val BIRTHDAY_SOUND_DELAY = 1000L

private const val ARG_FROM_PROFILE = "fromProfile"
