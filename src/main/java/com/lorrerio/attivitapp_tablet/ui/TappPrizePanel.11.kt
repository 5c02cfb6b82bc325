/*
 * Renders one subscription offer as a three-column row: a round cropped picture with a badge laid
 * over it, a title line with an optional discount pill above the offer name, and right-aligned
 * prices. The color and text-style constants at the top set the look, and the bold styles derive
 * from the body style so font and color stay consistent. The composable holds no state: it reads
 * the offer fields and an optional bitmap, and skips any optional value that is null.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

private val ConfirmGreen = Color(0xFF198038)
private val BadgeOrange = Color(0xFFEC720B)
private val Ink = Color(0xFF0B1F3A)
/**
 * Base style for all text here; the bold variant and every per-call copy inherit its font, color
 * and line height.
 */
private val SubscriptionBody = TextStyle(
    color = Ink,
    fontFamily = DejaVuSans,
    fontWeight = FontWeight.Normal,
    fontSize = 16.sp,
    lineHeight = 22.sp,
)
private val SubscriptionBold = SubscriptionBody.copy(fontWeight = FontWeight.Bold)

// One subscription offer row: round picture with badge, title with optional discount, name and prices.
@Composable
private fun SubscriptionOffer(offer: SubscriptionUi.Offer, bitmap: ImageBitmap?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(8.dp))
        // Weights 0.5, 2.1 and 0.4 share the width left after the fixed spacers (total 3.0), so
        // the picture column gets about 17%, the text column 70% and the price column about 13%.
        Box(modifier = Modifier.weight(0.5f)) {
            // The circle keeps its 55dp size even when the bitmap is null, so the badge and the
            // columns stay in place before an image is available.
            Box(modifier = Modifier.size(55.dp).clip(CircleShape)) {
                bitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Box stacks its children, so the badge draws over the circle; the 39dp start padding
            // leaves it overlapping the circle's last 16dp. Padding placed before clip and
            // background moves the pill, while the 3dp after background gives inner spacing.
            BasicText(
                text = offer.badge,
                modifier = Modifier
                    .padding(start = 39.dp)
                    .clip(CircleShape)
                    .background(BadgeOrange)
                    .padding(3.dp),
                style = SubscriptionBold.copy(color = Ink, fontSize = 10.sp),
            )
        }
        Spacer(Modifier.width(9.dp))
        Column(
            modifier = Modifier.weight(2.1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText(text = stringResource(R.string.subscription_title), style = SubscriptionBody)
                // The green pill appears only when a discount string is present, so the title
                // stands alone otherwise.
                if (offer.discount != null) {
                    BasicText(
                        text = offer.discount,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(64.dp))
                            .background(ConfirmGreen)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        style = SubscriptionBold.copy(fontSize = 11.sp),
                    )
                }
            }
            BasicText(
                text = offer.name,
                style = SubscriptionBold.copy(fontSize = 28.sp),
            )
        }
        // Padding is applied after the weight, so the 8dp end gap comes out of this column's
        // share.
        Column(
            modifier = Modifier.weight(0.4f).padding(end = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End,
        ) {
            // The struck-through original price shows only when present; Clip with one line cuts
            // long text instead of wrapping it.
            if (offer.priceWithoutDiscount != null) {
                BasicText(
                    text = offer.priceWithoutDiscount,
                    modifier = Modifier.padding(top = 4.dp),
                    style = SubscriptionBody.copy(textDecoration = TextDecoration.LineThrough),
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
            }
            // One line at 28sp keeps the price aligned with the offer name in the text column.
            BasicText(
                text = offer.price,
                style = SubscriptionBold.copy(fontSize = 28.sp),
                maxLines = 1,
            )
        }
    }
}
