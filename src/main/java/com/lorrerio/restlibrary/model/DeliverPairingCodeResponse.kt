package com.lorrerio.restlibrary.model

/**
 * @property channels canali su cui è stato recapitato il pairing code
 */
data class DeliverPairingCodeResponse(
    val channels: List<String>
)
