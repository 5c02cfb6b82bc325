/*
 * An admin found by email at onboarding, with the shops they can pair this device to.
 */
package com.lorrerio.restlibrary.model

data class LoginUser(
    val shops: List<FixedShop>?
)
