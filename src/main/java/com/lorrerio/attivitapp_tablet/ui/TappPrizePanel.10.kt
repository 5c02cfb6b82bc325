/*
 * Renders one subscription card for the prize panel as a full-width, shadowed, rounded blue box.
 * Its image URL is read from either variant and resolved through rememberPicture using the shared
 * images. The content is switched on whether the entry is an offer or a taken subscription.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

@Composable
private fun SubscriptionCard(ui: SubscriptionUi, cb: TappPrizeCallbacks, images: PrizeImages) {
    // One shape feeds both shadow and clip, so the shadow outline matches the rounded corners.
    val shape = RoundedCornerShape(10f.dp)
    val bitmap = rememberPicture(imageUrlOrNull(ui), images)

    // Order matters: shadow precedes clip so it draws outside the clipped area, and clip precedes
    // background so the fill gets rounded corners.
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(start = 16f.dp, top = 8f.dp, end = 16f.dp)
        .shadow(3f.dp, shape)
        .clip(shape)
        .background(SubscriptionBlue)
    // Only offers can be tapped; taken subscriptions are display-only.
    val clickable = if (ui is SubscriptionUi.Offer) {
        val offer = ui
        baseModifier.clickable { cb.onSubscriptionClick(offer) }
    } else baseModifier

    Box(clickable, contentAlignment = Alignment.TopStart) {
        when (ui) {
            is SubscriptionUi.Offer -> SubscriptionOffer(ui, bitmap)
            is SubscriptionUi.Taken -> SubscriptionTaken(ui, bitmap)
        }
    }
}

/**
 * This when has no else branch, so a new SubscriptionUi subtype must be handled here and in the
 * card's content switch.
 */
private fun imageUrlOrNull(ui: SubscriptionUi): String? = when (ui) {
    is SubscriptionUi.Offer -> ui.imageUrl
    is SubscriptionUi.Taken -> ui.imageUrl
}

private val SubscriptionBlue = Color(0xFF01579B)
