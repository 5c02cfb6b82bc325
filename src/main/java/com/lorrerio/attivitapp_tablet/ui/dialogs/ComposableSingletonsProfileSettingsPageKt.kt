/*
 * Holds two Compose lambdas, each built once as a field of this object and so keeping the same
 * instance on every use. The first fills its box with the consent drawable, crops it to cover the
 * space and clips it to a circle; its null content description marks it as decorative. The second
 * takes a callback and draws a 35 dp circle, with clip applied before background so the InfoCircle
 * fill is round, and clicking it runs the callback. No state is shared: each lambda acts only when
 * a caller invokes it in composition.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R

/**
 * Composable lambdas of the profile settings page, held once in this object.
 */
object ComposableSingletonsProfileSettingsPageKt {
    /**
     * Content of a home entry: the consent image, cropped to a circle.
     */
    internal val consentImage: @Composable BoxScope.() -> Unit = {
        Image(
            painterResource(R.drawable.profile_consensum),
            null,
            Modifier.fillMaxSize().clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Unit
    }

    /**
     * Round "?" button that shows the tooltip when clicked.
     */
    internal val infoButton: @Composable (() -> Unit) -> Unit = { showTooltip: () -> Unit ->
        Box(
            Modifier
                .size(35.dp)
                .clip(CircleShape)
                .background(InfoCircle)
                .clickable(onClick = showTooltip),
            contentAlignment = Alignment.Center
        ) {
            // The label is styled by profileStyle with normal weight, 16 sp and InfoText, and the
            // Box's Center alignment keeps it in the middle of the circle.
            Text(
                "?",
                style = profileStyle(FontWeight.Normal, 16.sp, InfoText)
            )
        }
        Unit
    }
}
