/*
 * Response flag telling whether the pairing request was accepted.
 */
package com.lorrerio.restlibrary.model

data class DevicePairingRequestResponse(
    val requested: Boolean
)
