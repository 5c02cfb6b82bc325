/*
 * Draws a white rounded card around an email address that has one of three looks, all chosen by
 * the caller through the `editing` and `saving` flags. No state is kept here. In intro mode the
 * card has a fixed width and shows a cover image, a title, the email in red and two buttons. In
 * editing mode it fills the width and shows a blue header with a back button, the caller's email
 * field and the caller's keyboard. While saving, a native spinner replaces the body in either
 * mode. Screens at tvdpi or lower get their own font sizes and padding.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.view.ContextThemeWrapper
import android.widget.ProgressBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

private val HeaderBlue = Color(0xFF03A9F4)
private val ErrorRed = Color(0xFFDF4135)
private val GrayButton = Color(0xFFF3F5F9)
/**
 * The 0x80 alpha makes this half-transparent black.
 */
private val GrayButtonText = Color(0x80000000)
private val BackGray = Color(0xFF8F8F8F)
/**
 * 1060 / 1.6 = 662.5 dp. The intro card and its cover image both use this width, so the image
 * spans the card edge to edge.
 */
private val IntroWidth = (1060f / 1.6f).dp
private val IntroImageHeight = 196.dp

/**
 * Builds the whole card from the given flags and slots. `emailField` and `keyboard` are composed
 * only in editing mode and are handed a modifier that already carries their width and padding.
 */
@Composable
fun EmailNotExistsPage(
    email: String,
    editing: Boolean,
    saving: Boolean,
    confirmColor: Color,
    onNotNow: () -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    emailField: @Composable (Modifier) -> Unit,
    keyboard: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    titleSize: TextUnit = TextUnit.Unspecified,
) {
    // Read once here and passed down, so every child uses the same density decision.
    val tvdpiOrLower = isTvdpiOrLower()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .then(if (editing) Modifier.fillMaxWidth() else Modifier.width(IntroWidth))
                .clip(RoundedCornerShape(32.dp))
                .background(Color.White),
        ) {
            if (editing) {
                EditHeader(onBack)
            } else {
                IntroHeader()
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 22.dp,
                        top = if (tvdpiOrLower) 10.dp else 16.dp,
                        end = 22.dp,
                        bottom = if (tvdpiOrLower) 10.dp else 0.dp,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // `saving` is checked first, so the spinner wins over both the email field and the
                // intro body. The field shows only when editing and not saving.
                when {
                    saving -> SavingProgress()
                    editing -> emailField(
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 16.dp,
                                end = 16.dp,
                                top = if (tvdpiOrLower) 16.dp else 10.dp,
                            ),
                    )

                    else -> IntroBody(email, tvdpiOrLower, titleSize, confirmColor, onNotNow, onConfirm)
                }
            }
            // This is tested apart from `saving`, so the keyboard stays visible while a save is
            // running in editing mode.
            if (editing) {
                keyboard(Modifier.fillMaxWidth().padding(top = if (tvdpiOrLower) 0.dp else 5.dp))
            }
        }
    }
}

@Composable
private fun IntroHeader() {
    Image(
        painter = painterResource(R.drawable.cover_email_not_exist),
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = Modifier
            .size(IntroWidth, IntroImageHeight)
            .background(HeaderBlue),
    )
}

@Composable
private fun EditHeader(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(HeaderBlue),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the top-start and bottom-end corners are rounded. The top-start corner follows the
        // card's own 32 dp corner.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .clip(RoundedCornerShape(topStart = 32.dp, bottomEnd = 32.dp))
                .background(BackGray)
                .clickable(onClick = onBack)
                .padding(18.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.back_arrow_icon),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.size(40.dp),
            )
        }
        // Aligning to TopCenter centres the title row across the full header width, whatever the
        // back button's size.
        Row(
            modifier = Modifier.align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 64 dp vertical padding on the title sets the header's height.
            Text(
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 64.dp),
                text = stringResource(R.string.email_not_exists_title),
                style = emailStyle(FontWeight.Normal, 34.sp, Color.White),
            )

            Image(
                painter = painterResource(R.drawable.like),
                contentDescription = null,
                modifier = Modifier.size(
                    width = 87.5.dp,
                    height = 75.dp,
                ),
            )
        }
    }
}

@Composable
private fun IntroBody(
    email: String,
    tvdpi: Boolean,
    titleSize: TextUnit,
    confirmColor: Color,
    onNotNow: () -> Unit,
    onConfirm: () -> Unit,
) {
    Text(
        modifier = Modifier.padding(top = if (tvdpi) 4.dp else 0.dp),
        text = stringResource(R.string.not_existing_email),
        style = emailStyle(
            FontWeight.ExtraBold,
            titleSize.takeIf { titleSize != TextUnit.Unspecified } ?: if (tvdpi) 37.sp else 30.sp,
        ),
    )
    BasicText(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = if (tvdpi) 12.dp else 6.dp,
                bottom = if (tvdpi) 12.dp else 8.dp,
            ),
        text = email,
        style = emailStyle(FontWeight.ExtraBold, if (tvdpi) 36.sp else 32.sp, ErrorRed),
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 13.sp,
            maxFontSize = if (tvdpi) 36.sp else 32.sp,
            stepSize = 2.sp,
        ),
    )
    Row(
        modifier = Modifier.padding(
            top = if (tvdpi) 32.dp else 34.dp,
            bottom = if (tvdpi) 22.dp else 12.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons share this height so they line up in the row.
        val buttonH = if (tvdpi) 66.dp else 57.3.dp
        EmailButton(
            text = stringResource(R.string.not_existing_email_not_now),
            background = GrayButton,
            textColor = GrayButtonText,
            onClick = onNotNow,
            modifier = Modifier.size(width = (400f / 1.6f).dp, height = buttonH),
        )
        // The confirm button takes the caller's colour, while the other button always uses the
        // fixed gray.
        EmailButton(
            text = stringResource(R.string.not_existing_email_ok),
            background = confirmColor,
            textColor = Color.White,
            onClick = onConfirm,
            modifier = Modifier.width(if (tvdpi) 300.dp else 250.dp).height(buttonH),
        )
    }
}

@Composable
private fun EmailButton(
    text: String,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = emailStyle(FontWeight.ExtraBold, 20.sp, textColor),
        )
    }
}

@Composable
private fun SavingProgress() {
    val context = LocalContext.current
    // The factory runs when the view is first created. Wrapping the context in the style's theme
    // makes the ProgressBar take its look from that style.
    AndroidView(
        factory = { ProgressBar(ContextThemeWrapper(context, R.style.AnimatedDialog)) },
        modifier = Modifier
            .padding(56.dp)
            .size(175.dp),
    )
}

/**
 * All text here is centred Nunito, black unless a colour is given. `includeFontPadding = true`
 * keeps the platform's extra top and bottom font padding in the line height.
 */
private fun emailStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Black) = TextStyle(
    fontFamily = nunito,
    fontWeight = weight,
    fontSize = size,
    color = color,
    textAlign = TextAlign.Center,
    platformStyle = PlatformTextStyle(includeFontPadding = true),
)
