/*
 * Callbacks from the profile settings dialog for saving, switching screens, consent toggles,
 * phone, birthday and gender input, and closing.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

interface ProfileSettingsActions {
    fun onSave()
    fun onOpenEdit()
    fun onOpenConsent()
    fun onConsentChange(
        consent: ProfileConsent,
        checked: Boolean,
    )

    fun onSaveConsent()
    fun onPhoneClick()
    fun onBirthdayClick()
    fun onGender(
        gender: String,
    )

    fun onBack()
    fun onClose()
}
