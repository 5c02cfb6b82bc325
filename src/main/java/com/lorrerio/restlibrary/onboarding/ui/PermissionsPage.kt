/*
 * Renders the onboarding screen that lists device permissions, lets the user request each one and
 * points to system settings when some were refused. PermissionsPage keeps no state of its own: it
 * turns the AllPermissionsState snapshot into PermissionRow entries, drops the rows that do not
 * apply, and draws one PermissionRowItem for each remaining row. Every user action leaves through
 * the onGrant and onOpenSettings callbacks, so the caller must supply a new state and
 * deniedPermissions for the rows and the denied banner to change on recomposition.
 */
package com.lorrerio.restlibrary.onboarding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.restlibrary.R
import com.lorrerio.restlibrary.attivitapp.PermissionStatus
import com.lorrerio.restlibrary.attivitapp.PermissionsStatusManager
import com.lorrerio.restlibrary.ui.components.AutoSizeText
import com.lorrerio.restlibrary.ui.components.LorrerioButton
import com.lorrerio.restlibrary.ui.components.activityHorizontalMargin
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.LorrerioTextStyles

/**
 * The rows list is rebuilt on every recomposition and its order is the display order: camera,
 * notifications, location, battery, overlay. Location is the one row shown even when its status is
 * NOT_APPLICABLE.
 */
@Composable
internal fun PermissionsPage(
    state: PermissionsStatusManager.AllPermissionsState,
    isSmartphone: Boolean,
    deniedPermissions: List<String>,
    onGrant: (OnboardingPermission) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rows not applicable on this device are hidden unless marked always visible
    val rows = listOf(
        PermissionRow(
            label = "📷 Fotocamera",
            permission = OnboardingPermission.CAMERA,
            status = state.camera,
        ),
        PermissionRow(
            label = "📱Notifiche",
            permission = OnboardingPermission.NOTIFICATIONS,
            status = state.notifications,
        ),
        PermissionRow(
            label = "📍 Posizione",
            permission = OnboardingPermission.LOCATION,
            status = state.fineLocation,
            alwaysVisible = true,
        ),
        PermissionRow(
            label = "🔋Batteria",
            permission = OnboardingPermission.BATTERY,
            status = state.ignoringBatteryOptimizations,
        ),
        PermissionRow(
            label = "🪟 Sopra App",
            permission = OnboardingPermission.OVERLAY,
            status = state.canDrawOverlays,
        ),
    ).filter { it.alwaysVisible || it.status != PermissionStatus.NOT_APPLICABLE }
    // The margin is read once and reused for the outer padding, the Column's bottom padding and
    // the gap beside the denied text, so all three stay equal; this local name hides the function
    // of the same name inside this body.
    val activityHorizontalMargin= activityHorizontalMargin()
    // The bottom padding is left at zero, so the caption aligned to BottomCenter sits near the
    // screen edge with only its own 16.dp padding.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LorrerioColors.BluDark)
            .padding(start =  activityHorizontalMargin,top= activityHorizontalMargin,end=activityHorizontalMargin,bottom=0.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // A bottom padding of the margin plus 40.dp keeps the centered content clear of the
        // caption, which shares this Box; with a 16.dp margin, for example, the content stops
        // 56.dp above the Box's bottom.
        Column(

            verticalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxSize()
                .padding(bottom= activityHorizontalMargin +40.dp),
            horizontalAlignment = Alignment.CenterHorizontally
            )
        {
            AutoSizeText(
                stringResource(R.string.onboarding_permission_title),
                style = LorrerioTextStyles.Title,
                modifier = Modifier.fillMaxWidth()
                    .padding(bottom = 8.dp)
            )
            // isSmartphone only chooses which description string is shown and does not change
            // which rows appear.
            Text(
                text = stringResource(
                    if (isSmartphone) {
                        R.string.onboarding_permission_desc_smartphone
                    } else {
                        R.string.onboarding_permission_desc
                    }
                ),
                style = LorrerioTextStyles.Description,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 16.dp),
            )

            // Each row gets its own lambda that captures row.permission, so PermissionRowItem
            // never needs to know which permission it requests.
            rows.forEach { row ->
                PermissionRowItem(
                    row = row,
                    onGrant = { onGrant(row.permission) },
                )
            }

            // An empty list leaves out the whole banner, settings button included; otherwise the
            // names are joined into the format argument, so ["Camera", "Location"] becomes
            // "Camera, Location".
            if (deniedPermissions.isNotEmpty()) {
                // Weights 1.5f and 1f split the width 60/40 between message and button, so 300.dp
                // gives 180.dp and 120.dp, and the text's end padding comes out of its own share.
                Row(modifier = Modifier.fillMaxWidth(),horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(
                            R.string.onboarding_permissions_denied,
                            deniedPermissions.joinToString(", "),
                        ),
                        modifier = Modifier.weight(1.5f)
                            .padding(end =activityHorizontalMargin),
                        style = LorrerioTextStyles.Body,
                    )

                    // maxLines = 1 and the narrower 8.dp horizontal padding keep the uppercased
                    // label on one line within the smaller share.
                    LorrerioButton(
                        text = stringResource(R.string.onboarding_go_to_settings).uppercase(),
                        textStyle = LorrerioTextStyles.Button.copy(fontSize = 14.sp),
                        onClick = onOpenSettings,modifier= Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                        maxLines = 1,
                    )
                }
            }
        }
        // Declared after the Column, so it is drawn over it at the bottom of the Box.
        AutoSizeText(
            stringResource(R.string.onboarding_permission),
            style = LorrerioTextStyles.Caption,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(bottom = 16.dp),
            minFontSize = 6.sp,
            )
    }
}

/**
 * Any status other than GRANTED, including NOT_APPLICABLE on the location row, leaves the grant
 * button visible and enabled.
 */
@Composable
private fun PermissionRowItem(
    row: PermissionRow,
    onGrant: () -> Unit,
) {
    val isGranted = row.status == PermissionStatus.GRANTED

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,

    ) {
        Text(
            text = row.label,
            modifier = Modifier.weight(1f),
            style = LorrerioTextStyles.Body,
        )

        // Because the button still takes up space when granted, this Box has the same width on
        // every row, so labels and buttons line up down the list.
        Box(
            contentAlignment = Alignment.Center,
        ) {
            // Hidden but kept in layout once granted, so the check icon takes its place
            LorrerioButton(
                text = stringResource(R.string.onboarding_permission_concess).uppercase(),
                textStyle = LorrerioTextStyles.Button.copy(fontSize = 14.sp),
                onClick = onGrant,
                enabled = !isGranted,
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 8.dp),
                modifier = Modifier.alpha(if (isGranted) 0f else 1f),
            )

            // The transparent button is also disabled, so a tap on the check mark drawn above it
            // never calls onGrant again.
            if (isGranted) {
                Image(
                    painter = painterResource(R.drawable.ok),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                )
            }
        }
    }
}
