/*
 * Renders the consent part of a profile settings dialog: two consent rows, an email tracking
 * section and a save button that calls actions.onSaveConsent. The same state and actions objects
 * are handed down unchanged to every child composable, which read values from state and report
 * user input through actions. A native ProgressBar wrapped in AndroidView provides a separate
 * saving indicator.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.view.ContextThemeWrapper
import android.widget.ProgressBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R

/**
 * Builds the native view once inside the AndroidView factory and themes it by wrapping the current
 * context with R.style.AnimatedDialog.
 */
@Composable
private fun SavingProgress() {
    val context = LocalContext.current
    AndroidView(
        factory = {
            ProgressBar(ContextThemeWrapper(context, R.style.AnimatedDialog))
        },
        modifier = Modifier.size(48.dp)
    )
}

@Composable
private fun ConsentContent(
    state: ProfileSettingsState,
    actions: ProfileSettingsActions,
) {
    // Fixed at 590 dp wide, with children stacked from the top and centered horizontally.
    Column(
        modifier = Modifier
            .width(590.dp)
            .padding(
                start = 26.dp, top = 0.dp,
                end = 26.dp, bottom = 16.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The shop name from state is inserted into the label's format string, and the same holds
        // for the promo row below.
        ConsentRow(
            consent = ProfileConsent.MARKETING,
            stringResource(R.string.profile_privacy_marketing, state.shopName),
            state, actions
        )

        ConsentRow(
            consent = ProfileConsent.PROMO,
            stringResource(R.string.profile_privacy_promos, state.shopName),
            state, actions
        )

        EmailTrackingSection(state, actions)

        Box(
            modifier = Modifier.padding(
                start = 0.dp, top = 16.dp,
                end = 0.dp, bottom = 8.dp
            ),
            contentAlignment = Alignment.TopStart
        ) {
            SaveButton(state) { actions.onSaveConsent() }
        }
    }
}

@Composable
private fun ConsentRow(
    consent: ProfileConsent,
    s: String,
    state: ProfileSettingsState,
    actions: ProfileSettingsActions
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The info tooltip depends on the consent kind, and only MARKETING and PROMO have one.
        val tooltip: Int =
            @Suppress("SpellCheckingInspection")
            when (consent) {
                ProfileConsent.MARKETING -> {
                    R.string.privacy_marketing_tooltip
                }

                ProfileConsent.PROMO -> {
                    R.string.privacy_promo_tooltip
                }

                // TRACKING throws IllegalStateException here, so this row must never receive it;
                // tracking is rendered by EmailTrackingSection instead.
                ProfileConsent.TRACKING -> {
                    @Suppress("SpellCheckingInspection")
                    error("The tracking consent has no info button")
                }
            }

        InfoButton(stringResource(tooltip))
        Spacer(Modifier.width(16.dp))

        // Passing the RowScope receiver lets the child use row-scoped modifiers.
        ConsentLabelAndSwitch(this, consent, s, state, actions)
    }
}
