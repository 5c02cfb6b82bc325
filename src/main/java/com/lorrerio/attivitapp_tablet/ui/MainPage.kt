/*
 * Shows the host view full screen on the orange brand background, with an optional snowfall layer.
 * Box draws later children above earlier ones, which is why Snowfall comes after AndroidView.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.Snowfall

@Composable
fun MainPage(host: MainHostView, snowing: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.orange_lorrerio)),
        contentAlignment = Alignment.TopStart
    ) {
        // the View container holding host.fragmentContainer
        AndroidView(factory = { host }, modifier = Modifier.fillMaxSize())
        // snowfall drawn above the content
        if (snowing) Snowfall(Modifier.fillMaxSize())
    }
}
