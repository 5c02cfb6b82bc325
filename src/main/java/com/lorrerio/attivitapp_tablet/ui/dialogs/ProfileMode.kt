/*
 * Screens of the profile dialog: HOME, EDIT and CONSENT.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class ProfileMode {
    HOME,
    EDIT,
    CONSENT,
}
