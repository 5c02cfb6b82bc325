/*
 * Wraps onBirthdayClick as a no-argument function object that can be passed as a click handler.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

private class OnBirthdayClick(
    private val actions: ProfileSettingsActions,
) : () -> Unit {
    override fun invoke() = actions.onBirthdayClick()
}
