package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Composable lambdas of the promo page, held once in this object.
 */
object ComposableSingletonsPromoPageKt {
    /**
     * Shows the birthday gif with the given modifier.
     */
    internal val birthdayGif: @Composable (Modifier) -> Unit = { it: Modifier ->
        BirthdayGif(it)
        Unit
    }
}
