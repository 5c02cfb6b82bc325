/*
 * Shows an onboarding screen on a dark background where the user picks a shop. ShopSelectionPage
 * picks singular or plural wording from the shop count and lays the shops out in a grid. Each cell
 * is drawn by ShopCard, which passes its shop back through onShopClick when tapped. Layout depends
 * only on the list size and isTablet, and no state is kept between compositions.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.model.FixedShop
import com.lorrerio.restlibrary.ui.components.AutoSizeText
import com.lorrerio.restlibrary.ui.components.activityHorizontalMargin
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

@Composable
fun ShopSelectionPage(
    shops: List<FixedShop>,
    isTablet: Boolean,
    onShopClick: (FixedShop) -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding is set on the start, top and end only, so the grid can run to the bottom edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Plural wording is used only for two or more shops, so an empty list gets the singular
        // title and description.
        val titleText = if (shops.size > 1) stringResource(R.string.onboarding_shops_selection) else stringResource(R.string.onboarding_shop_selection)
        val descText = if (shops.size > 1) stringResource(R.string.onboarding_shops_desc) else stringResource(R.string.onboarding_shop_desc)
        
        AutoSizeText(
            text = titleText,
            style = LorrerioTextStyles.Title,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        )
        
        Text(
            text = descText,
            style = LorrerioTextStyles.Description,
            textAlign = TextAlign.Center
        )

        // Two or more shops give two columns: five shops, for example, fill rows of 2, 2 and 1.
        // Zero or one shop gives a single full-width column.
        val columns = if (shops.size > 1) 2 else 1
        // A single shop on a tablet gets side margins so its card isn't stretched across the screen
        val horizontalMargin = if (shops.size > 1 || !isTablet) 0.dp else activityHorizontalMargin()

        // weight(1f, false) lets the grid use the leftover height without being forced to fill it.
        // A short list stays centred with the title, and a long one scrolls inside the remaining
        // space. Items are keyed by id, so ids must be unique in the list, because lazy grids
        // reject duplicate keys.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .weight(1f, false)
                .padding(start = horizontalMargin, end = horizontalMargin, top = 16.dp),
            content = {
                items(shops, key = { it.id }) { shop ->
                    ShopCard(shop = shop, onClick = { onShopClick(shop) })
                }
            }
        )
    }
}

/**
 * Draws one tappable shop card: a cover image above the shop name and its location.
 */
@Composable
private fun ShopCard(shop: FixedShop, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Only the first cover image is shown. If images or cover is null, or the list is empty,
        // the model is null and no picture loads, but the 150dp slot is kept so cards stay the
        // same height.
        AsyncImage(
            model = shop.images?.cover?.firstOrNull(),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(150.dp),
            contentScale = ContentScale.Crop
        )
        // The title style is recoloured black and shrunk because the card is white, not the page's
        // dark background.
        Text(
            text = shop.name,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            style = LorrerioTextStyles.Title.copy(color = Color.Black, fontSize = 20.sp, lineHeight = 26.sp),
            textAlign = TextAlign.Center
        )
        // The location is built as "address, city" by plain string concatenation.
        Text(
            text = shop.address + ", " + shop.city,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp),
            style = LorrerioTextStyles.Body.copy(color = Color(0xDE000000), fontWeight = FontWeight.Normal),
            textAlign = TextAlign.Center
        )
    }
}
