/*
 * The giftcard-activated confirmation: a white rounded card with the close tab in its top-right
 * corner, the giftcard image, a title and the card's balance.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.restlibrary.ui.theme.nunito

/**
 * Shows a fixed-size giftcard confirmation. The balance goes into a formatted string, and onClose
 * runs only from the close tab. A Box stacks the tab over the card's corner, on top of the centred
 * column of image and texts.
 */
private val CloseTab = Color(0x58000000)
private val TitleBlue = Color(0xFF002B4C)

@Composable
fun GiftcardCreatedPage(balance: Int, onClose: () -> Unit) {
    // The outer Box lets the close tab overlap the content column and align to the card's
    // top-right corner.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(30.dp))
            .background(Color.White)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painterResource(R.drawable.giftcard_check), null, Modifier.size(220.dp))
            Text(
                stringResource(R.string.giftcard_created_title),
                Modifier.padding(top = 24.dp),
                style = TextStyle(color = TitleBlue, fontSize = 33.sp, fontWeight = FontWeight.ExtraBold, fontFamily = nunito, textAlign = TextAlign.Center)
            )
            Text(
                stringResource(R.string.action_giftcard_text, balance),
                Modifier.padding(top = 16.dp),
                style = TextStyle(color = Color.Black, fontSize = 22.sp, fontFamily = nunito, textAlign = TextAlign.Center)
            )
        }
        // Only the bottom-start corner is rounded. The top-right corner is rounded by the card's
        // own clip. Because clickable comes before padding, the whole padded tab is the tap
        // target.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .background(CloseTab, RoundedCornerShape(bottomStart = 32.dp))
                .clickable(onClick = onClose)
                .padding(16.dp)
        ) {
            Image(painterResource(R.drawable.x_icon), contentDescription = null, modifier = Modifier.size(35.dp))
        }
    }
}
