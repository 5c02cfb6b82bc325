/*
 * Closed set of singleton reasons for invalidated authentication; because it is sealed, a when
 * over it can be exhaustive without an else branch.
 */
package com.lorrerio.restlibrary.model

/**
 * Reasons the current authentication was invalidated.
 */
sealed class AuthFailureReason {
    object AdminRemovedFromShop    : AuthFailureReason()
    object DeviceRemovedFromShop   : AuthFailureReason()
    object AdminPermissionsInvalid : AuthFailureReason()
    object UserDeleted             : AuthFailureReason()
    object RefreshTokenExpired     : AuthFailureReason()
}
