/*
 * Two Compose state flags that the page reads to show or hide its prize and right panels; both
 * start hidden.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the prize panel and the right panel of the page are shown.
 */
internal class TappPageState {
    var prizeVisible by mutableStateOf(false)
    var rightVisible by mutableStateOf(false)
}
