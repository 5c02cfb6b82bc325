/*
 * Draws the onboarding completion screen. The shop name and device ID sit as captions in the top
 * corners, and a contact caption sits at the bottom. A centered column holds an optional tablet
 * illustration, a title, a description and a spinning logo. CompletionPage picks tablet or
 * smartphone strings from isTablet and passes animateLogo to RotatingLogo, which keeps its own
 * rotation state.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.ui.components.AutoSizeText
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles
import kotlinx.coroutines.delay

@Composable
fun CompletionPage(
    shopName: String?,
    deviceId: String?,
    isTablet: Boolean,
    modifier: Modifier = Modifier,
    animateLogo: Boolean = true
) {
    // The Column below fills this whole Box, so the three captions lie on top of it and do not
    // push the centered content.
    Box(modifier = modifier. fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The resource is formatted with the shop name, or an empty string when it is null, then
        // parsed as HTML so markup in the result becomes styling; maxLines keeps it to one line.
        Text(
            text = AnnotatedString.fromHtml(
                stringResource(R.string.onboarding_completation_shop, shopName ?: "")
            ),
            modifier = Modifier.Companion
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 16.dp),
            maxLines = 1,
            style = LorrerioTextStyles.Caption
        )
        // Unlike the shop caption this sets no maxLines, so a long device ID can wrap.
        Text(
            AnnotatedString.fromHtml(
                stringResource(R.string.onboarding_completation_id, deviceId ?: "")
            ),
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 16.dp, end = 16.dp),
            style = LorrerioTextStyles.Caption
        )

        Column(
            modifier = Modifier. fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only tablets get the illustration; on smartphones the column starts at the title.
            if (isTablet) {
                // The 25dp top padding equals the badge's upward offset, so the badge that sticks
                // out above the image still fits inside this Box's padded area.
                Box(Modifier.padding(top = 25.dp)) {
                    // ── tablet screen illustration ──
                    Image(
                        painter = painterResource(R.drawable.onboarding_tablet),
                        contentDescription = null,
                    )
                    // ── check badge at the top end ──
                    Image(
                        painter = painterResource(R.drawable.ok),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(y = (-25).dp)
                            .size(50.dp),
                    )
                }
            }
            AutoSizeText(
                text = stringResource(
                    if (isTablet) R.string.onboarding_completation_title
                    else R.string.onboarding_completation_title_smartphone
                ),
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                style = LorrerioTextStyles.Title,
            )
            Text(
                text = stringResource(
                    if (isTablet) R.string.onboarding_completation_desc_tablet
                    else R.string.onboarding_completation_desc_smartphone
                ),
                modifier = Modifier.Companion.padding(bottom = 26.dp),
                textAlign = TextAlign.Center,
                style = LorrerioTextStyles.Description
            )
            // The logo spins only when animateLogo is true; otherwise it stays at angle 0.
            RotatingLogo(animate = animateLogo)
        }
        // With minFontSize at 5.sp, AutoSizeText may shrink a long contact text a lot to fit the
        // padded width.
        AutoSizeText(
            text = stringResource(R.string.onboarding_completation_contact),
            modifier = Modifier.Companion
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, bottom = 16.dp),
            style = LorrerioTextStyles.Caption,
            minFontSize = 5.sp
        )
    }
}

/**
 * Spins a logo in repeating cycles of one turn and a pause: it snaps to 0°, turns linearly to 360°
 * over spinMillis, then waits pauseMillis. With the defaults each cycle lasts 800 + 800 = 1600 ms.
 * Since 0° and 360° look the same, the snap back cannot be seen.
 */
@Composable
fun RotatingLogo(
    animate: Boolean,
    modifier: Modifier = Modifier,
    spinMillis: Int = 800,
    pauseMillis: Long = 800L,
) {
    val rotation = remember { Animatable(0f) }
    if (animate) {
        // Keyed on Unit, the loop starts once and does not restart when spinMillis or pauseMillis
        // change. If animate turns false, the effect leaves composition and is cancelled, and the
        // logo keeps whatever angle it had reached.
        LaunchedEffect(Unit) {
            while (true) {
                rotation.snapTo(0f)
                rotation.animateTo(
                    targetValue = 360f,
                    animationSpec = tween(spinMillis, easing = LinearEasing),
                )
                delay(pauseMillis)
            }
        }
    }
   // Reading rotation.value here makes the Image recompose on every animation frame.
   Image(
       painter = painterResource(R.drawable.logo_white),
        contentDescription = null,
        modifier = modifier.rotate(rotation.value),
    )
}
