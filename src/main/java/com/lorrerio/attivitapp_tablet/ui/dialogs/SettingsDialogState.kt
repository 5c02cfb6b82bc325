package com.lorrerio.attivitapp_tablet.ui.dialogs

/**
 * State for the Settings dialog. Pure data.
 */
data class SettingsDialogState(
    val version: String = "",
    val deviceId: String = "",
    val wifiName: String = "",
    val wifiStrength: Int = 0,
    val networkAvailable: Boolean = false,
    val batteryPercent: Int = 0,
    val batteryCharging: Boolean = false,
    val statusTitle: String = "",
    val statusDescription: String = "",
    val statusBad: Boolean = false,
    val statusCta: String? = null,
    val currentDraw: CurrentDraw? = null,
    val showPermissions: Boolean = false,
    val permissions: SettingsPermissionsState = SettingsPermissionsState(),
    val appProgress: Int? = null,
    val updaterProgress: Int? = null,
    val updateAvailable: Boolean = false,
    val rebootAvailable: Boolean = true,
)
