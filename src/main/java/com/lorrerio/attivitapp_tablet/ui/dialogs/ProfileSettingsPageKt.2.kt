/*
 * Builds parts of a profile settings page in Compose: a mode switch picks the home, edit or
 * consent content, a corner button wraps an icon in a clipped, clickable box, and the home layout
 * shows two tappable entries. All data is read from ProfileSettingsState on each recomposition,
 * and taps go to the ProfileSettingsActions callbacks, so no state is held here.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorrerio.attivitapp_tablet.R

// Content shown by the page's AnimatedContent for the current mode.
@Composable
private fun AnimatedContentScope.ProfileSettingsPageModeContent(
	state: ProfileSettingsState,
	tvdpi: Boolean,
	actions: ProfileSettingsActions,
	fieldContent: @Composable (ProfileField, Modifier) -> Unit,
	mode: ProfileMode,
) {
	// Each ProfileMode value maps to exactly one content composable, so a new mode needs a branch
	// here.
	when (mode) {
		ProfileMode.HOME -> HomeContent(state, tvdpi, actions)
		ProfileMode.EDIT -> EditContent(state, tvdpi, actions, fieldContent)
		ProfileMode.CONSENT -> ConsentContent(state, actions)
	}
}

@Composable
private fun CornerButton(
	@DrawableRes icon: Int,
	background: Color,
	shape: RoundedCornerShape,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
) {
	// Clip comes before background and clickable so the fill and the click area follow the rounded
	// shape, and the padding inside them makes the tappable area 35 + 2 × 16 = 67dp square.
	Box(
		modifier = modifier
			.clip(shape)
			.background(background)
			.clickable(onClick = onClick)
			.padding(16.dp)
	) {
		Image(
			painter = painterResource(icon),
			contentDescription = null,
			modifier = Modifier.size(35.dp),
			contentScale = ContentScale.FillBounds,
		)
	}
}

@Composable
private fun HomeContent(state: ProfileSettingsState, tvdpi: Boolean, actions: ProfileSettingsActions) {
	// The 52dp padding leaves 680 − 104 = 576dp for both entries, which the inner 32dp paddings
	// keep 64dp apart.
	Row(
		modifier = Modifier.width(680.dp).padding(52.dp),
		horizontalArrangement = Arrangement.Center,
	) {
		// Only exactly 100 counts as complete, so 99 still shows the profile_complete label and
		// the ring.
		val complete = state.percent == 100
		HomeEntry(
			stringResource(if (complete) R.string.profile_update else R.string.profile_complete),
			state.profileAlert,
			tvdpi,
			actions::onOpenEdit,
			Modifier.padding(end = 32.dp),
		) {
			// The progress ring is only drawn while the profile is incomplete
			if (!complete) {
				// The percentage becomes a fraction, for example 40 gives 0.4f.
				ProgressRing(state.ringPercent / 100.0f, Modifier.fillMaxSize())
			}
			// While the ring shows, the 10dp inset leaves a band around the avatar where the ring
			// can be seen.
			Avatar(state.avatar, Modifier.padding(if (complete) 0.dp else 10.dp).fillMaxSize())
		}
		HomeEntry(
			stringResource(R.string.profile_consensum),
			state.consentAlert,
			tvdpi,
			actions::onOpenConsent,
			Modifier.padding(start = 32.dp),
		) {
			Image(
				painter = painterResource(R.drawable.ic_consent),
				contentDescription = null,
				modifier = Modifier.fillMaxSize(),
			)
		}
	}
}
