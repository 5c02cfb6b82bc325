/*
 * Builds the email-tracking section of the profile settings page: a divider, a bold title, a row
 * pairing the tracking label with a switch, and a hint beneath. The switch reads its checked value
 * from the state's consent map and reports taps through the actions object, so it shows a new
 * value only once the caller updates that state.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R

/* ─── Costanti colore ──────────────────────────────────────────────────── */
private val FieldStroke = Color(0xFFCCCCCC)
private val SubtitleColor = Color(0xB3000000)
private val HintColor = Color(0xFF6D6D76)

/**
 * Elemento Toggle riutilizzabile
 */
@Composable
private fun RowScope.ConsentLabelAndSwitch(
    itemType: ProfileConsent,
    label: String,
    state: ProfileSettingsState,
    actions: ProfileSettingsActions
) {
    // Weights 1.6 and 0.6 split the row about 73/27 between label and switch; for example, a 440dp
    // row gives 320dp and 120dp.
    Text(
        text = label,
        modifier = Modifier.weight(1.6f),
        style = profileStyle(FontWeight.Normal, 19.sp, SubtitleColor).copy(textAlign = TextAlign.Start)
    )
    // CenterEnd pins the switch to the right edge of its share of the row.
    Box(modifier = Modifier.weight(0.6f), contentAlignment = Alignment.CenterEnd) {
        // A consent missing from the map counts as unchecked; only an explicit true turns the
        // switch on.
        val checked = state.consents[itemType] == true
        // Remembering the lambda keyed on itemType and actions keeps one callback instance across
        // recompositions, rebuilt only when either key changes.
        val toggleCallback = remember(itemType, actions) { { v: Boolean -> actions.onConsentChange(itemType, v) } }
        ConsentSwitch(checked = checked, onCheckedChange = toggleCallback)
    }
}


/**
 * Sezione rappresentante l'Email Tracking.
 */
@Composable
private fun EmailTrackingSection(
    state: ProfileSettingsState,
    actions: ProfileSettingsActions
) {
    val iconSize = 32.dp
    val gap = 16.dp
    // 32 + 35 + 16 gives an 83dp indent, shared by title, row and hint so their left edges line
    // up.
    val indent = iconSize + 35.dp + gap

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A 1dp divider inset by iconSize on both sides.
        Box(
            modifier = Modifier
                .padding(horizontal = iconSize)
                .fillMaxWidth()
                .height(1.dp)
                .background(FieldStroke)
        )

        Text(
            text = stringResource(R.string.profile_tracking_title),
            modifier = Modifier.padding(start = indent, top = 8.dp),
            style = profileStyle(FontWeight.ExtraBold, 16.sp, HintColor)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = indent, end = iconSize),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            ConsentLabelAndSwitch(
                ProfileConsent.TRACKING,
                stringResource(R.string.profile_privacy_tracking),
                state,
                actions
            )
        }

        // Uses the same start and end padding as the toggle row, so the hint wraps within that
        // column.
        Text(
            text = stringResource(R.string.profile_privacy_tracking_hint),
            modifier = Modifier
                .padding(start = indent, end = iconSize),
            style = profileStyle(FontWeight.Normal, 15.sp, HintColor).copy(textAlign = TextAlign.Start)
        )

    }
}
