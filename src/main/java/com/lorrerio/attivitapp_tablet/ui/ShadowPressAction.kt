/*
 * Suspending press handler that keeps a pressed flag true for as long as a press lasts.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press handler: marks the button pressed and clears the flag once the press ends.
 */
private class ShadowPressAction(private val pressed: MutableState<Boolean>) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        pressed.value = true
        // tryAwaitRelease returns on both release and cancel, so the flag is cleared in either
        // case.
        scope.tryAwaitRelease()
        pressed.value = false
    }
}
