package com.lorrerio.attivitapp_tablet.ui.dialogs

/**
 * Azioni della schermata impostazioni. Tutti i campi hanno un default
 * che non fa nulla, così i chiamanti passano solo quelle che servono.
 */
class SettingsDialogActions(
    val onWifiSettings: () -> Unit = {},
    val onReboot: () -> Unit = {},
    val onSettings: () -> Unit = {},
    val onExit: () -> Unit = {},
    val onCta: () -> Unit = {},
    val onCamera: () -> Unit = {},
    val onNotifications: () -> Unit = {},
    val onLocation: () -> Unit = {},
    val onUpdate: () -> Unit = {},
    val onDeviceIdClick: () -> Unit = {},
    val onDeviceIdLongClick: () -> Unit = {},
)
