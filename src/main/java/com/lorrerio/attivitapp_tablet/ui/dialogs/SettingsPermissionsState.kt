/*
 * Holds one flag per permission the dialog may prompt for, each true when that permission still
 * needs requesting, built from the manager's combined state.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import com.lorrerio.restlibrary.attivitapp.PermissionsStatusManager

data class SettingsPermissionsState(
    val camera: Boolean = false,
    val notifications: Boolean = false,
    val location: Boolean = false,
) {
    /**
     * True when at least one of the three permissions still needs requesting.
     */
    val any: Boolean get() = camera || notifications || location

    companion object {
        fun from(state: PermissionsStatusManager.AllPermissionsState) =
            SettingsPermissionsState(
                camera = state.camera.needsRequest(),
                notifications = state.notifications.needsRequest(),
                location = state.fineLocation.needsRequest(),
            )
    }
}
