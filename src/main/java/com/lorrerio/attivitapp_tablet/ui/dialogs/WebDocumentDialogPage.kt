/*
 * The page of WebDocumentDialog: a white rounded card with a dark blue title bar (back arrow and
 * title) over the document, which fills three quarters of the screen height.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

/**
 * Stacks a title bar over a document area in one clipped white card. The host provides the
 * document through content and must apply the given modifier to it, or the document will not get
 * its fixed height. onBack runs only from the back arrow.
 */
@Composable
fun WebDocumentDialogPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Derived from the whole screen height, not from the dialog window. For example, an 800dp tall
    // screen gives a 600dp document area.
    val documentHeight = (LocalConfiguration.current.screenHeightDp * 0.75f).dp
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White)
    ) {
        Row(
            Modifier.fillMaxWidth().background(LorrerioColors.BluDark3).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painterResource(R.drawable.back_arrow_icon),
                contentDescription = null,
                modifier = Modifier.size(48.dp).clickable(onClick = onBack).padding(8.dp)
            )
            Text(
                title,
                Modifier.padding(start = 12.dp),
                style = LorrerioTextStyles.Button,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The document gets full width and the fixed height. Anything taller than that has to
        // scroll inside content itself.
        content(Modifier.fillMaxWidth().height(documentHeight))
    }
}
