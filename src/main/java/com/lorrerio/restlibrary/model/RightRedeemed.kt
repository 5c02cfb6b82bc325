/*
 * Serializable record of a right redeemed by a user; right_redeemed defaults to true.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable

data class RightRedeemed(
    val right_redeemed: Boolean = true,
    val user_id: String,
    val right: Right,
    val generated_at: String?,
    val from_numpad: Boolean?
) : Serializable
