/*
 * Optional signup reward settings; every field defaults to null, so any may be absent.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable

data class SignupReward(
    val type: String? = null,
    val coins: Int? = null,
    val product_id: String? = null,
) : Serializable
