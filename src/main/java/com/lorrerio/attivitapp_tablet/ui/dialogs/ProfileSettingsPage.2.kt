/*
 * Lays out the edit form of the profile settings dialog: a completion header and progress bar,
 * then rows for name, contact details, birthday, gender and a save area. Each text field is drawn
 * by the caller's fieldContent lambda, which receives a ProfileField and the Modifier that sizes
 * it. This composable therefore only decides placement and widths. It reads everything from
 * ProfileSettingsState and passes ProfileSettingsActions down to the helpers that handle user
 * input. The large flag changes only the label text size.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.Tooltip
import com.lorrerio.attivitapp_tablet.ui.compose.TooltipSide

private val Orange = Color(0xFFF58220)

@Composable
private fun EditContent(
    state: ProfileSettingsState,
    large: Boolean,
    actions: ProfileSettingsActions,
    fieldContent: @Composable (ProfileField, Modifier) -> Unit,
) {
    // One size is shared by every label and passed to the helpers, so large switches the whole
    // form between 20sp and 18sp.
    val labelSize = if (large) 20.sp else 18.sp

    // The width is fixed, and the rows below split the inner 676dp (780 minus 52 on each side) by
    // weight.
    Column(
        modifier = Modifier
            .width(780.dp)
            .padding(start = 52.dp, top = 8.dp, end = 52.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = "${state.percent}%",
                modifier = Modifier.padding(end = 6.dp),
                style = profileStyle(FontWeight.ExtraBold, labelSize, Orange),
            )
            Text(
                text = stringResource(R.string.profile_progression),
                style = profileStyle(FontWeight.Normal, labelSize),
            )
        }
        // The bar uses barPercent, not the percent shown above, so the two can differ; for
        // example, barPercent 40 gives a fraction of 0.4.
        ProgressBar(
            fraction = state.barPercent / 100f,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
        )

        Row(modifier = Modifier.padding(top = 8.dp)) {
            // Equal weights give the two name fields half the row each, and the 4dp end and start
            // paddings leave an 8dp gap between them.
            fieldContent(
                ProfileField.NAME,
                Modifier
                    .weight(1f)
                    .padding(end = 4.dp),
            )
            fieldContent(
                ProfileField.LAST_NAME,
                Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
            )
        }

        Row(modifier = Modifier.padding(top = 12.dp)) {
            // Weights of 1.2 and 1 give email about 55% of the row width and phone about 45%.
            WithAlert(
                alert = state.emailAlert,
                modifier = Modifier
                    .weight(1.2f)
                    .padding(end = 4.dp),
            ) {
                // A locked email is still drawn by the same fieldContent, but inside a tooltip
                // host with a tap overlay; otherwise the field is shown directly.
                if (state.emailLocked) {
                    Tooltip(
                        text = stringResource(R.string.email_edit_disabled),
                        side = TooltipSide.START,
                    ) { showTooltip ->
                        Box {
                            fieldContent(ProfileField.EMAIL, Modifier.fillMaxWidth())
                            // Transparent overlay: tapping the locked field shows the tooltip
                            val interactionSource = remember { MutableInteractionSource() }
                            // matchParentSize sizes the overlay to the Box that the field has
                            // already set, so it covers the field without changing the layout.
                            // Being drawn last, it sits on top and takes the taps. With indication
                            // set to null, a tap shows no ripple.
                            Box(
                                Modifier
                                    .matchParentSize()
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        onClick = showTooltip,
                                    ),
                            )
                        }
                    }
                } else {
                    fieldContent(ProfileField.EMAIL, Modifier.fillMaxWidth())
                }
            }
            WithAlert(
                alert = state.phoneAlert,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
            ) {
                // The phone field is always wrapped in a tooltip host; phoneEditTooltip receives
                // showTooltip and decides when to use it.
                Tooltip(
                    text = stringResource(R.string.phone_edit_disabled),
                    side = TooltipSide.START,
                ) { showTooltip -> phoneEditTooltip(state, labelSize, actions, showTooltip) }
            }
        }

        LabeledRow(
            labelRes = R.string.profile_birthday,
            labelSize = labelSize,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            WithAlert(state.birthdayAlert, Modifier.weight(1.2f)) {
                birthdayAlertContent(state, labelSize, actions)
            }
        }

        LabeledRow(R.string.profile_gender, labelSize) {
            Row(
                modifier = Modifier.weight(1.2f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each button gets its own key string along with the current state.gender and the
                // actions. Equal weights make the three buttons the same width.
                GenderButton(
                    R.string.female, R.drawable.womens_room, "female", state.gender, labelSize,
                    actions, Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                )
                GenderButton(
                    R.string.male, R.drawable.mens_room, "male", state.gender, labelSize,
                    actions, Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                )
                GenderButton(
                    R.string.gender_other, R.drawable.rainbow, "other", state.gender, labelSize,
                    actions, Modifier
                        .weight(1f)
                        .padding(start = 8.dp, end = 4.dp),
                )
            }
        }

        Box(Modifier.padding(top = 14.dp, bottom = 8.dp)) {
            // While saving is true, the button is replaced by a progress indicator, so it cannot
            // be tapped again until the state changes.
            if (state.saving) {
                SavingProgress()
            } else {
                // Remembering the bound reference keyed on actions hands SaveButton the same
                // onSave object across recompositions until a different actions instance arrives.
                val onSave = remember(actions) { actions::onSave }
                SaveButton(state, onSave)
            }
        }
    }
}
