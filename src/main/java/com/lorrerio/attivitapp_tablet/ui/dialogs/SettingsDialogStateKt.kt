/*
 * Maps connectivity, login, pairing and permission flags to one SettingsStatusKind, or null when
 * no notice applies, and classifies a PermissionStatus as still needing a request.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import com.lorrerio.restlibrary.attivitapp.PermissionStatus

/**
 * Decides which status notice the Settings dialog shows.
 *
 * Priority:
 *  - no internet                -> `NO_WIFI` without a network, `NO_INTERNET` if the
 *    internet is not reachable, otherwise no notice;
 *  - shop not ready             -> `NO_LOGIN`;
 *  - phone paired               -> `OK_NO_PERMISSIONS` if something is missing,
 *    plain `OK` otherwise;
 *  - not paired                 -> `NO_SMARTPHONE` while Ably is connected,
 *    otherwise `NO_ABLY`.
 */
fun resolveSettingsStatus(
    internetAvailable: Boolean,
    networkAvailable: Boolean,
    internetReachable: Boolean,
    shopReady: Boolean,
    paired: Boolean,
    ablyConnected: Boolean,
    permissionsOk: Boolean
): SettingsStatusKind? = when {
    // Internet failures win over every later check, so a missing login or pairing is never
    // reported while offline.
    !internetAvailable -> when {
        !networkAvailable -> SettingsStatusKind.NO_WIFI
        !internetReachable -> SettingsStatusKind.NO_INTERNET
        else -> null
    }
    !shopReady -> SettingsStatusKind.NO_LOGIN
    // Ably connection is not consulted once paired, and permissionsOk matters only in this branch.
    paired -> if (permissionsOk) SettingsStatusKind.OK else SettingsStatusKind.OK_NO_PERMISSIONS
    ablyConnected -> SettingsStatusKind.NO_SMARTPHONE
    else -> SettingsStatusKind.NO_ABLY
}

/**
 * Any status other than GRANTED or NOT_APPLICABLE counts as still needing a request.
 */
fun PermissionStatus.needsRequest(): Boolean =
    this != PermissionStatus.GRANTED && this != PermissionStatus.NOT_APPLICABLE
