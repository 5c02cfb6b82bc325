/*
 * Draws the onboarding screen as layers stacked in one Box, with later layers drawn on top. The
 * bottom layer is an optional tinted cover image. Next comes either the intro content or the
 * caller's pages, then a progress overlay that blocks touches, an auth-failure banner and a back
 * button. The caller holds all state and passes it in as flags and callbacks. A non-null intro
 * always replaces the pages. OnboardingIntroContent chooses its image, texts and button label from
 * the device kind, the intro value and whether a failure banner is shown.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.ui.components.LorrerioButton
import com.lorrerio.restlibrary.ui.components.isTabletLayout
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

/**
 * isTabletDevice and the locally computed isTablet do different jobs: the first picks which
 * drawable and title string the intro uses, the second only scales font sizes, paddings and
 * widths. The pages lambda gets a modifier that it must apply to its own root. That modifier
 * centres the pages, limits their width on tablets and hides them while progress shows.
 */
@Composable
internal fun OnboardingScreen(
    intro: OnboardingIntro?,
    isTabletDevice: Boolean,
    authFailureMessage: String?,
    showProgress: Boolean,
    showBack: Boolean,
    completionBackground: CompletionBackground?,
    onIntroButton: () -> Unit,
    onBannerClick: () -> Unit,
    onBack: () -> Unit,
    pages: @Composable (Modifier) -> Unit,
) {
    val isTablet = isTabletLayout()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .windowInsetsPadding(WindowInsets.displayCutout)
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The cover fills the whole box with Crop, so it is cut to fit rather than letterboxed.
        // The overlay Box drawn right after it tints the image so the text layers above stay
        // readable.
        if (completionBackground != null) {
            AsyncImage(
                model = completionBackground.coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            Box(Modifier.fillMaxSize().background(LorrerioColors.CompletionOverlay))
        }
        if (intro != null) {
            OnboardingIntroContent(intro, isTabletDevice, isTablet, authFailureMessage != null, onIntroButton)
        } else {
            // While progress shows, the pages get alpha 0 instead of being left out. This keeps
            // them composed, so they keep their state when the spinner goes away. On a tablet they
            // take 60% of the width, centred, and on a phone the full width.
            pages(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxHeight()
                    .fillMaxWidth(if (isTablet) 0.6f else 1.0f)
                    .alpha(if (showProgress) 0.0f else 1.0f)
            )
        }
        if (showProgress) {
            // remember keeps one interaction source across recompositions. With indication null,
            // taps on the overlay show no ripple while they are being swallowed.
            val interactionSource = remember { MutableInteractionSource() }
            // Full-screen overlay that swallows touches while progress is shown
            Box(
                modifier = Modifier.fillMaxSize().clickable(interactionSource = interactionSource, indication = null) {},
                contentAlignment = Alignment.Center,
            ) {
                // The spinner's width is a share of the available width, 40% on tablet and 50% on
                // phone, and aspectRatio 1 makes it square.
                CircularProgressIndicator(
                    modifier = Modifier.fillMaxWidth(if (isTablet) 0.4f else 0.5f).aspectRatio(1f),
                    color = Color.White,
                )
            }
        }
        // The banner is drawn after the progress overlay, so it sits above it and can still be
        // tapped while progress is shown. It takes the Box's top-start alignment and spans the
        // full width.
        if (authFailureMessage != null) {
            Text(
                text = authFailureMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LorrerioColors.OrangeBanner)
                    .clickable(onClick = onBannerClick)
                    .padding(
                        horizontal = if (isTablet) 24.dp else 16.dp,
                        vertical = if (isTablet) 16.dp else 12.dp,
                    ),
                textAlign = TextAlign.Center,
                style = LorrerioTextStyles.Body.copy(fontSize = if (isTablet) 24.sp else 16.sp),
            )
        }
        // The back button is drawn last, so it sits above every other layer. It shares the
        // top-start corner with the banner, so it covers the banner's start when both show. Its
        // background is applied before clickable and its padding after, so the whole padded area
        // responds to taps.
        if (showBack) {
            Box(
                Modifier
                    .background(LorrerioColors.ExitButton, RoundedCornerShape(bottomEnd = 32.dp))
                    .clickable(onClick = onBack)
                    .padding(start = 12.dp, top = 9.dp, end = 12.dp, bottom = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(painterResource(R.drawable.back_arrow_icon), contentDescription = null, modifier = Modifier.size(34.dp))
            }
        }
    }
}

/**
 * Fills the screen with one centred column of image, title, description and button. Only the
 * button's callback reaches the caller.
 */
@Composable
private fun OnboardingIntroContent(
    intro: OnboardingIntro,
    isTabletDevice: Boolean,
    isTablet: Boolean,
    hasFailureBanner: Boolean,
    onButton: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (isTablet) 0.dp else 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painterResource(if (isTabletDevice) R.drawable.onboarding_tablet else R.drawable.icon_update_smtb),
            contentDescription = null,
        )
        Text(
            stringResource(if (isTabletDevice) R.string.onboarding_nowifi_title_tablet else R.string.onboarding_nowifi_title_smartphone),
            Modifier.padding(top = 22.dp),
            textAlign = TextAlign.Center,
            style = LorrerioTextStyles.Title.copy(fontSize = if (isTablet) 52.sp else 33.sp),
        )
        // The failure banner takes priority over the intro kind. For example, WELCOME with a
        // banner shows the re-associate text in red, not the first-login text.
        val descriptionRes = if (hasFailureBanner) R.string.onboarding_auth_failure_reassociate
        else if (intro == OnboardingIntro.WELCOME) R.string.onboarding_fist_login_desc else R.string.onboarding_not_connected_desc
        Text(
            stringResource(descriptionRes),
            Modifier.padding(top = 16.dp),
            textAlign = TextAlign.Center,
            style = LorrerioTextStyles.Description.copy(
                color = if (hasFailureBanner) LorrerioColors.Red else Color.White,
                fontSize = if (isTablet) 32.sp else 20.sp,
            ),
        )
        // The label depends only on whether intro is WELCOME. Every other value gets the
        // not-connected label.
        LorrerioButton(
            stringResource(if (intro == OnboardingIntro.WELCOME) R.string.onboarding_first_button else R.string.onboarding_not_connected_button),
            onButton,
            modifier = Modifier.padding(top = 32.dp),
            textStyle = LorrerioTextStyles.Button.copy(fontSize = if (isTablet) 24.sp else 20.sp),
        )
    }
}
