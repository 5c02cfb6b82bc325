package com.lorrerio.attivitapp_tablet.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity

/** True when the screen density is below 1.4 (tvdpi and lower). */
@Composable
internal fun isTvdpiOrLower(): Boolean = LocalDensity.current.density < 1.4f
