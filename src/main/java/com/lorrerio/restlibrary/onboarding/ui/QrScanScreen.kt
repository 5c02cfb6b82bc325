/*
 * Draws a full-screen scanner overlay as layers stacked in one Box: the camera preview first, then
 * the target frame, the title, the hint and the close control. Later Box children draw above
 * earlier ones, so the preview must stay first or it would hide the overlays. The caller owns the
 * preview View and its camera binding; this composable only places it and reports taps through
 * onClose.
 */
package com.lorrerio.restlibrary.onboarding.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

/**
 * Full-screen QR scanner overlay on a black background. When [previewView]
 * is not null it is shown full screen behind a centred target frame, a
 * title, a hint and a close button that calls [onClose].
 */
@Composable
fun QrScanScreen(previewView: View?, onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // With no preview, only the black background and the overlays are shown.
        if (previewView != null) {
            // The factory returns the caller's existing View instead of creating one, so the
            // camera setup stays outside this composable.
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Visual hint frame in the centre (square target for the operator).
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(230.dp)
                .border(3.dp, Color.White, RoundedCornerShape(16.dp)),
        )

        // Setting fontFamily to null drops the theme style's font family, so the platform default
        // font is used; the same override is repeated on every text here.
        Text(
            text = stringResource(R.string.qr_scan_title),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, top = 64.dp),
            style = LorrerioTextStyles.Description.copy(fontFamily = null),
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.qr_scan_hint),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, bottom = 64.dp),
            style = LorrerioTextStyles.Body.copy(fontSize = 14.sp, fontFamily = null),
            textAlign = TextAlign.Center,
        )
        // The outer 16dp padding comes before clickable, so it moves the control in from the
        // corner without being tappable; the inner 12dp padding comes after clickable and enlarges
        // the touch area around the glyph.
        Text(
            text = "✕",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .clickable { onClose() }
                .padding(12.dp),
            style = LorrerioTextStyles.Body.copy(fontSize = 22.sp, fontFamily = null),
        )
    }
}
