/*
 * Draws a full-screen white settings dialog with rounded corners from a SettingsDialogState and
 * sends every tap to a callback in SettingsDialogActions, keeping no state of its own.
 * SettingsDialogPage stacks three bands: a header with network, version, device id and battery, a
 * tinted middle band that grows to fill the leftover height, and a footer of action buttons. The
 * middle band shows either an update prompt or the status view with its optional call-to-action,
 * permission rows and download bars. One isTvdpiOrLower() result is read at the top and passed
 * down, so every section picks its sizes from the same answer.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.LorrerioColors
import com.lorrerio.restlibrary.ui.theme.nunito

@Composable
fun SettingsDialogPage(
    state: SettingsDialogState,
    actions: SettingsDialogActions,
    modifier: Modifier = Modifier,
) {
    // Read once here and handed to each child, so the header, middle band and footer all use the
    // same density answer within one composition.
    val isTvdpi = isTvdpiOrLower()

    Surface(
        modifier = modifier.fillMaxSize(),
        shape = RoundedCornerShape(32.dp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            dialog_top_layout(state, actions, isTvdpi)
            // weight(1f) gives this band all the height left after the header and footer have
            // measured, so those two keep their natural size. Its tint follows statusBad:
            // BadBackground when true, OkBackground otherwise.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(if (state.statusBad) BadBackground else OkBackground)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // updateAvailable takes precedence. When it is true, only the update prompt is
                // composed, and the status title, CTA, permissions and download bars are skipped
                // entirely.
                if (state.updateAvailable) {
                    update_linear_layout(actions.onUpdate)
                } else {
                    dialog_center_layout(state, actions, isTvdpi)
                }
            }
            dialog_bottom_layout(state, actions, isTvdpi)
        }
    }
}

/**
 * Places three groups in one full-width Box: network on the left, version and device id in the
 * centre, battery on the right. Each group is a Box child with its own alignment, so they are
 * positioned independently and never push each other aside.
 */
@Composable
private fun dialog_top_layout(
    state: SettingsDialogState,
    actions: SettingsDialogActions,
    isTvdpi: Boolean,
) {
    // The tvdpi-or-lower branch takes the larger values here: 32.dp padding, full icon scale and a
    // 24.sp title. The other branch uses 24.dp, 0.7 and 20.sp.
    val horizontalPadding: Dp = if (isTvdpi) 32.dp else 24.dp
    val iconScale = if (isTvdpi) 1f else 0.7f
    val titleSize: TextUnit = if (isTvdpi) 24.sp else 20.sp
    // This style is shared by the "connected" caption and the battery label, so both change
    // together between 12.sp in CaptionColor and 19.sp in SubtitleColor.
    val subtitleStyle: TextStyle = if (isTvdpi) {
        nunitoStyle(size = 12.sp, color = CaptionColor)
    } else {
        nunitoStyle(size = 19.sp, color = SubtitleColor)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterStart),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a network, the icon comes from wifiIcon(wifiStrength) and is tinted green.
            // Without one, no_wifi is tinted red and the connected caption below the name is
            // omitted. The wifi name is shown in both cases.
            val networkIcon = if (state.networkAvailable) {
                painterResource(wifiIcon(state.wifiStrength))
            } else {
                painterResource(R.drawable.no_wifi)
            }
            // scale changes only how the icon is drawn, not its measured size. At 0.7 the icon
            // still reserves its full slot plus the 8.dp and 16.dp paddings.
            Image(
                painter = networkIcon,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp, top = 16.dp, bottom = 16.dp)
                    .scale(iconScale),
                colorFilter = ColorFilter.tint(if (state.networkAvailable) StatusGreen else StatusRed),
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = state.wifiName,
                    style = nunitoStyle(size = titleSize, bold = true),
                )
                if (state.networkAvailable) {
                    Text(
                        text = stringResource(R.string.settings_connected),
                        style = subtitleStyle,
                    )
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val deviceTextSize = if (isTvdpi) 14.sp else 16.sp
            Text(
                text = state.version,
                style = nunitoStyle(size = deviceTextSize, color = Color.Black),
            )
            // combinedClickable tells a tap from a long press and sends each to its own action.
            // The version text above has no click handling.
            Text(
                text = state.deviceId,
                modifier = Modifier.combinedClickable(
                    onClick = actions.onDeviceIdClick,
                    onLongClick = actions.onDeviceIdLongClick,
                ),
                style = nunitoStyle(size = deviceTextSize, color = Color.Black),
            )
        }

        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Green requires both charging and at least 10 percent. For example, charging at 9%
            // and discharging at 80% both come out red.
            val batteryColor = if (state.batteryCharging && state.batteryPercent >= 10) {
                StatusGreen
            } else {
                StatusRed
            }
            val batteryIcon = if (state.batteryCharging) {
                painterResource(R.drawable.battery_charging)
            } else {
                painterResource(R.drawable.battery_discharging)
            }
            Image(
                painter = batteryIcon,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp, top = 16.dp, bottom = 16.dp)
                    .scale(iconScale),
                colorFilter = ColorFilter.tint(batteryColor),
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The percent is shown as the raw integer with a "%" suffix; no clamping is
                // applied here.
                Text(
                    text = "${state.batteryPercent}%",
                    style = nunitoStyle(size = titleSize, bold = true),
                )
                val chargeLabel = if (state.batteryCharging) {
                    stringResource(R.string.settings_on_charge)
                } else {
                    stringResource(R.string.settings_battery_charge)
                }
                Text(
                    text = chargeLabel,
                    style = subtitleStyle,
                )
            }
        }
    }
}

/**
 * Stacks a title, a subtitle, an optional CTA button, an optional permission box and optional
 * download bars, each composed only when its state field calls for it.
 */
@Composable
private fun dialog_center_layout(
    state: SettingsDialogState,
    actions: SettingsDialogActions,
    isTvdpi: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = state.statusTitle,
            style = nunitoStyle(
                size = if (isTvdpi) 47.sp else 42.sp,
                bold = true,
                align = TextAlign.Center,
            ),
        )
        val subtitleText: String
        val subtitleColor: Color
        // A non-null currentDraw replaces statusDescription. milliAmps above zero gives green gain
        // text, so 120 reads "Guadagno di 120mhA". Zero or below gives red loss text with the
        // value printed as stored.
        if (state.currentDraw == null) {
            subtitleText = state.statusDescription
            subtitleColor = Color.Black
        } else if (state.currentDraw.milliAmps > 0) {
            subtitleText = "Guadagno di ${state.currentDraw.milliAmps}mhA"
            subtitleColor = DarkGreen
        } else {
            subtitleText = "Perdita di ${state.currentDraw.milliAmps}mhA"
            subtitleColor = StatusRed
        }
        Text(
            text = subtitleText,
            modifier = Modifier.padding(top = 16.dp),
            style = nunitoStyle(
                size = 17.sp,
                color = subtitleColor,
                align = TextAlign.Center,
            ),
        )
        // The button exists only when statusCta is non-null, and its text is upper-cased for
        // display. Because background and clickable come before the inner padding(8.dp), the whole
        // green pill, padding included, is the touch area.
        state.statusCta?.let { cta ->
            Box(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .widthIn(min = 250.dp)
                    .background(
                        color = DarkGreen,
                        shape = RoundedCornerShape(32.dp),
                    )
                    .clickable(onClick = actions.onCta)
                    .padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = cta.uppercase(),
                    style = nunitoStyle(
                        size = 14.sp,
                        bold = true,
                        color = Color.White,
                    ),
                )
            }
        }
        // Both flags must hold. With showPermissions true but no permission flagged in
        // state.permissions.any, no box is drawn.
        if (state.showPermissions && state.permissions.any) {
            permissions_linear_layout(
                state = state.permissions,
                actions = actions,
                width = if (isTvdpi) 350.dp else 500.dp,
            )
        }
        // The column appears when either progress value is non-null. Each bar shows only for its
        // own non-null value, so one or both can appear.
        if (state.appProgress != null || state.updaterProgress != null) {
            Column(
                modifier = Modifier.padding(top = 50.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (state.appProgress != null) {
                    DownloadProgress("Download App", state.appProgress)
                }
                if (state.updaterProgress != null) {
                    DownloadProgress("Download Updater", state.updaterProgress)
                }
            }
        }
    }
}

/**
 * Draws a header and then one row per flagged permission, in the fixed order camera,
 * notifications, location. Each row's button calls its own action, and a false flag simply leaves
 * that row out.
 */
@Composable
private fun permissions_linear_layout(
    state: SettingsPermissionsState,
    actions: SettingsDialogActions,
    width: Dp,
) {
    Column(
        modifier = Modifier
            .padding(top = 32.dp)
            .width(width)
            .background(
                color = PermissionsBox,
                shape = RoundedCornerShape(5.dp),
            )
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.permissions_error_title),
            modifier = Modifier.padding(bottom = 16.dp),
            style = nunitoStyle(size = 20.sp),
        )
        if (state.camera) {
            PermissionRow(label = R.string.camera_error, onClick = actions.onCamera)
        }
        if (state.notifications) {
            PermissionRow(label = R.string.notifications_error, onClick = actions.onNotifications)
        }
        if (state.location) {
            PermissionRow(label = R.string.locations_error, onClick = actions.onLocation)
        }
    }
}

@Composable
private fun PermissionRow(
    label: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(label),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp),
            style = nunitoStyle(size = 17.sp),
        )
        // The minimum sizes keep the button at least 48.dp tall and 88.dp wide even with a short
        // label. RoundedCornerShape(50) is a percentage, which gives fully rounded ends.
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 88.dp)
                .background(
                    color = Orange,
                    shape = RoundedCornerShape(50),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label is upper-cased, and copy() adds letter spacing on top of the shared style
            // without changing nunitoStyle for other callers.
            Text(
                text = stringResource(R.string.settings_permission_button).uppercase(),
                style = nunitoStyle(
                    size = 14.sp,
                    color = Color.White,
                ).copy(letterSpacing = 1.25.sp),
            )
        }
    }
}

/**
 * progress is a percentage: it is clamped to 0..100 and divided by 100. So 45 fills 0.45 of the
 * bar, 150 fills all of it and -5 leaves it empty. The empty drawStopIndicator and zero gapSize
 * draw the orange fill straight against the track, with no end marker.
 */
@Composable
private fun DownloadProgress(
    label: String,
    progress: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            style = nunitoStyle(size = 12.sp, color = Color(0xFF363636)),
        )
        LinearProgressIndicator(
            progress = { progress.coerceIn(0, 100) / 100f },
            modifier = Modifier
                .padding(start = 8.dp)
                .width(150.dp)
                .height(4.dp),
            color = Orange,
            trackColor = Color(0x42000000),
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

/**
 * Draws a full-width prompt with an icon, a title and one green button that calls onUpdate. It is
 * the only content of the middle band while an update is available.
 */
@Composable
private fun update_linear_layout(
    onUpdate: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.icon_update_tb),
            contentDescription = null,
            modifier = Modifier.padding(top = 8.dp, bottom = 32.dp),
        )
        Text(
            text = stringResource(R.string.update_app_project0),
            modifier = Modifier.padding(bottom = 16.dp),
            style = nunitoStyle(
                size = 26.sp,
                bold = true,
                align = TextAlign.Center,
            ),
        )
        // The first padding(8.dp) comes before background, so it acts as a margin outside the
        // green shape and does not respond to taps. The horizontal padding after clickable lies
        // inside the touch area.
        Box(
            modifier = Modifier
                .padding(8.dp)
                .background(
                    color = DarkGreen,
                    shape = RoundedCornerShape(32.dp),
                )
                .clickable(onClick = onUpdate)
                .padding(horizontal = 32.dp)
                .heightIn(min = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.update_ok_project0),
                style = nunitoStyle(
                    size = 24.sp,
                    bold = true,
                    color = Color.White,
                ),
            )
        }
    }
}

/**
 * Lays out four equal-weight slots in one row: wifi, reboot or an empty spacer, settings, and
 * exit.
 */
@Composable
private fun dialog_bottom_layout(
    state: SettingsDialogState,
    actions: SettingsDialogActions,
    isTvdpi: Boolean,
) {
    // On tvdpi-or-lower the row gets 20.dp on all sides. Otherwise it gets only 16.dp
    // horizontally, with no vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isTvdpi) {
                    Modifier.padding(20.dp)
                } else {
                    Modifier.padding(horizontal = 16.dp)
                }
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        FooterCell(
            icon = R.drawable.wifi,
            label = stringResource(R.string.settings_wifi),
            isTvdpi = isTvdpi,
            onClick = actions.onWifiSettings,
        )
        // When reboot is not offered, a Spacer with the same weight 1f fills its slot. This keeps
        // settings and exit in the same positions either way.
        if (state.rebootAvailable) {
            FooterCell(
                icon = R.drawable.power,
                label = stringResource(R.string.settings_button_reboot),
                isTvdpi = isTvdpi,
                onClick = actions.onReboot,
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        FooterCell(
            icon = R.drawable.settings,
            label = stringResource(R.string.settings),
            isTvdpi = isTvdpi,
            onClick = actions.onSettings,
        )
        FooterCell(
            icon = R.drawable.exit,
            label = if (isTvdpi) {
                stringResource(R.string.tapp_exit)
            } else {
                stringResource(R.string.home)
            },
            isTvdpi = isTvdpi,
            onClick = actions.onExit,
        )
    }
}

/**
 * Each cell takes weight(1f) of the footer row, which is why this is a RowScope extension. The
 * clickable Row is centred inside the cell, so only the icon-and-label area responds to taps, not
 * the whole slot. Its minimum height is 48.dp on tvdpi-or-lower and 64.dp otherwise.
 */
@Composable
private fun RowScope.FooterCell(
    icon: Int,
    label: String,
    isTvdpi: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .align(Alignment.CenterVertically),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = if (isTvdpi) 16.dp else 0.dp)
                .heightIn(min = if (isTvdpi) 48.dp else 64.dp)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp),
                colorFilter = ColorFilter.tint(LorrerioColors.BluDark),
            )
            Text(
                text = label.uppercase(),
                modifier = Modifier.padding(end = 8.dp),
                style = nunitoStyle(
                    size = if (isTvdpi) 18.sp else 17.sp,
                    bold = true,
                ),
            )
        }
    }
}

// Signal strength 1..4 picks the matching icon; any other value shows the empty one.
private fun wifiIcon(strength: Int): Int = when (strength) {
    1 -> R.drawable.wifi_1
    2 -> R.drawable.wifi_2
    3 -> R.drawable.wifi_3
    4 -> R.drawable.wifi_4
    else -> R.drawable.wifi_0
}

/**
 * StatusGreen and StatusRed tint both the network and battery icons, and DarkGreen is shared by
 * the CTA button, the update button and the gain text.
 */
private val StatusGreen = Color(0xFF2ECC71)
private val StatusRed = Color(0xFFFF0000)
private val OkBackground = Color(0xFFB5DEDA)
private val BadBackground = Color(0xFFFDCBD8)
private val DarkGreen = Color(0xFF198038)
private val Orange = Color(0xFFF58220)
private val PermissionsBox = Color(0xFFFBFFDB)
private val SubtitleColor = Color(0xB3000000)
private val CaptionColor = Color(0x8A000000)

/**
 * Every text in the dialog goes through this helper, so all of it uses the nunito family. bold
 * maps to ExtraBold rather than Bold, and a null align becomes TextAlign.Unspecified, leaving
 * alignment unset.
 */
private fun nunitoStyle(
    size: TextUnit,
    bold: Boolean = false,
    color: Color = Color.Black,
    align: TextAlign? = null,
): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.Normal,
    fontFamily = nunito,
    textAlign = align ?: TextAlign.Unspecified,
)
