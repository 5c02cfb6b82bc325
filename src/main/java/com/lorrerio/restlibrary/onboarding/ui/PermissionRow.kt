/*
 * Holds one permission row's data: its permission, label, status and visibility flag.
 */
package com.lorrerio.restlibrary.onboarding.ui

import com.lorrerio.restlibrary.attivitapp.PermissionStatus

internal data class PermissionRow(
    val permission: OnboardingPermission,
    val label: String,
    val status: PermissionStatus,
    val alwaysVisible: Boolean = false,
)
