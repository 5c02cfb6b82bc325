/*
 * The text shown to the shop when authentication was invalidated, one string per reason.
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import com.lorrerio.restlibrary.R

fun userMessage(reason: AuthFailureReason, ctx: Context): String = ctx.getString(
    when (reason) {
        AuthFailureReason.AdminRemovedFromShop -> R.string.auth_failure_admin_removed
        AuthFailureReason.DeviceRemovedFromShop -> R.string.auth_failure_device_removed
        AuthFailureReason.AdminPermissionsInvalid -> R.string.auth_failure_admin_permissions
        AuthFailureReason.UserDeleted -> R.string.auth_failure_user_deleted
        AuthFailureReason.RefreshTokenExpired -> R.string.auth_failure_refresh_expired
    }
)
