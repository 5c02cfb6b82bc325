/*
 * Renders a taken subscription as a Compose card with a title, a large remaining count over a
 * caption, and a row of equal-width slots, one per entry of taken.used. A used slot shows the
 * fixed check drawable. An unused slot shows the supplied bitmap, or an empty placeholder when
 * bitmap is null. All text styles copy one file-level TextStyle, which must be assigned before the
 * composable first runs.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

/**
 * Being lateinit, reading this before assignment throws UninitializedPropertyAccessException, and
 * every BasicText below reads it, overriding only the font size.
 */
private lateinit var SubscriptionBold: TextStyle

// Lays out the subscription title, the remaining count and one icon per use slot.
@Composable
private fun SubscriptionTaken(taken: SubscriptionUi.Taken, bitmap: ImageBitmap?) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        BasicText(taken.title, style = SubscriptionBold.copy(fontSize = 14.sp), modifier = Modifier.padding(bottom = 4.dp))
        Row(Modifier.fillMaxWidth()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                BasicText(taken.remaining.toString(), style = SubscriptionBold.copy(fontSize = 24.sp))
                BasicText(stringResource(R.string.subscription_remain), style = SubscriptionBold.copy(fontSize = 14.sp), modifier = Modifier.padding(top = 0.dp))
            }
            Spacer(Modifier.width(8.dp))
            // Each slot takes weight(1f), so slots split the width left after the count column and
            // the 8dp spacer; with five entries, each gets one fifth.
            taken.used.forEach { isUsed ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // A used slot always shows the check, even when a bitmap exists; an unused
                    // slot with no bitmap keeps a 35dp spacer so the row keeps its height.
                    when {
                        isUsed -> Image(painterResource(R.drawable.ok), contentDescription = null, modifier = Modifier.size(35.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        bitmap != null -> Image(bitmap, contentDescription = null, modifier = Modifier.size(35.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        else -> Spacer(Modifier.size(35.dp))
                    }
                }
            }
        }
    }
}
