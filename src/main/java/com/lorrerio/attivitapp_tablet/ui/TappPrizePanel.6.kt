/*
 * Builds the promo tag row for the prize panel. It shows a fixed white label and, when an expiry
 * is present, a red pill-shaped tag. The tag's text is picked from the PromoExpiry case, with the
 * day count choosing between singular and plural wording. The tvdpi flag only shrinks the tag's
 * font.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.BasicText
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Opaque ARGB fill behind the expiry pill.
 */
private val TagRed = Color(0xFFDB1A1A)

// Shows the promo time label and, when an expiry is given, a red tag telling when the promo expires.
@Composable
private fun PromoTags(expiry: PromoExpiry?, tvdpi: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            stringResource(R.string.tapp_promo_time),
            style = TextStyle(
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = nunito,
            ),
        )
        // A null expiry leaves the row holding the label alone.
        expiry?.let { e ->
            val text = when (e) {
                PromoExpiry.Today -> stringResource(R.string.tapp_expire_today)
                is PromoExpiry.InDays ->
                    stringResource(
                        R.string.tapp_promo_expires,
                        "${e.days} ${
                            stringResource(
                                if (e.days == 1L) R.string.tapp_day else R.string.tapp_days
                            )
                        }",
                    )
            }
            // Modifier order matters here. The first padding spaces the pill from the label,
            // clipping before background rounds the red fill, and the last padding insets the text
            // inside the red area.
            BasicText(
                text,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .clip(RoundedCornerShape(64.dp))
                    .background(TagRed)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = if (tvdpi) 11.sp else 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = nunito,
                ),
            )
        }
    }
}
