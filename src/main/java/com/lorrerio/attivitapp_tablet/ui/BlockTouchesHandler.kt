/*
 * Consumes taps through an empty detectTapGestures callback, and as an object it is one shared
 * instance.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swallows taps, so that they don't reach the components underneath.
 */
private object BlockTouchesHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {}
    }
}
