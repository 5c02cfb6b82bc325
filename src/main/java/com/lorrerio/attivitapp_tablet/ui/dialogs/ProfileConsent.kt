/*
 * Consent kinds passed, with their checked state, to ProfileSettingsActions.onConsentChange.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class ProfileConsent {
    MARKETING,
    PROMO,
    TRACKING,
}
