/*
 * Content of the summary step: balance is the only required value, while expire, warning and
 * history default to null.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.ui.text.AnnotatedString

data class WalletSummaryState(
    val balance: String,
    val expire: String? = null,
    val grayCard: Boolean = false,
    val warning: AnnotatedString? = null,
    val buttonText: String = "",
    val buttonVisible: Boolean = true,
    val history: List<WalletHistoryRow>? = null,
)
