/*
 * Each status notice carries whether it is bad and whether the permissions list is shown.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

/**
 * Which status notice the Settings dialog shows, as picked by
 * [resolveSettingsStatus].
 */
enum class SettingsStatusKind(val isBad: Boolean, val showsPermissions: Boolean) {
    NO_WIFI(true, false),
    NO_INTERNET(true, false),
    /**
     * A missing login is not marked bad and hides the permissions.
     */
    NO_LOGIN(false, false),
    OK(false, true),
    OK_NO_PERMISSIONS(false, true),
    /**
     * Unpaired states are bad yet still show the permissions.
     */
    NO_SMARTPHONE(true, true),
    NO_ABLY(true, true),
}
