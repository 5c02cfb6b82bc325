package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * Il tempo della pagina pay-first, condiviso come stato Compose.
 */
class PayFirstClock {
    /** Tempo trascorso, in millisecondi. */
    var millis by mutableFloatStateOf(0f)

    /** L'istante (di questa clock) dell'uscita, -1 se non e' ancora iniziata. */
    var exitStart by mutableFloatStateOf(-1f)

    /** Da quanto e' iniziata l'uscita: zero finche' non inizia. */
    val exitMillis: Float get() = if (exitStart < 0f) 0f else millis - exitStart
}
