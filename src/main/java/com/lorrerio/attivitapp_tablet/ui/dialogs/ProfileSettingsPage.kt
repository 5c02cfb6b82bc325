/*
 * Compose pieces for a profile home entry: HomeEntry stacks a fixed square box over a label and
 * can lay an alert badge over that box's bottom-end corner. The box holds a picture slot that a
 * caller can fill with Avatar or ProgressRing. Both of those take the caller's modifier, so their
 * size and placement come from the slot they fill. Shared dp and sp constants set all sizes, and
 * the tvdpi flag switches the label between two font sizes.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.graphics.Bitmap
import android.view.ContextThemeWrapper
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.Tooltip
import com.lorrerio.attivitapp_tablet.ui.compose.TooltipSide
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

const val APPEARANCE_FONT_SIZE_NORMAL = 24

const val APPEARANCE_FONT_SIZE_BIG = 28

/**
 * The box is this many dp on each side, and the ring subtracts its stroke width from it: a 140 dp
 * box gives a 130 dp arc bounding square.
 */
const val PROGRESS_RING_SIZE_DP = 140

const val PROGRESS_RING_WIDTH_DP = 10

/**
 * Used as a y offset in HomeEntry, so the badge sits 3 dp below the box's bottom-end corner.
 */
const val ALERT_X_TRANSLATION_DP = 3

const val ALERT_SIZE_DP = 40

/**
 * Start and end colors of the sweep gradient that fills the ring's arc.
 */
private val GradientStart = Color(0xFFF5AC3F)
private val GradientEnd = Color(0xFFF33A00)

@Composable
private fun HomeEntry(
    label: String,
    alert: Boolean,
    tvdpi: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    picture: @Composable BoxScope.() -> Unit,
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(PROGRESS_RING_SIZE_DP.dp)) {
            // The picture is drawn first, so the alert image drawn after it stacks on top.
            picture()
            if (alert) {
                Image(
                    painter = painterResource(R.drawable.btn_alert),
                    contentDescription = null,
                    modifier = Modifier
                        .size(ALERT_SIZE_DP.dp)
                        .align(Alignment.BottomEnd)
                        .offset(y = ALERT_X_TRANSLATION_DP.dp),
                )
            }
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 12.dp),
            style = profileStyle(
                weight = FontWeight.ExtraBold,
                size = if (tvdpi) APPEARANCE_FONT_SIZE_BIG.sp else APPEARANCE_FONT_SIZE_NORMAL.sp,
            ),
        )
    }
}

@Composable
private fun Avatar(avatar: Bitmap?, modifier: Modifier) {
    // remember keyed on the bitmap reuses one painter across recompositions and builds a new one
    // only when a different Bitmap instance arrives, while null falls back to the bundled default
    // avatar.
    val painter = if (avatar != null) {
        remember(avatar) { BitmapPainter(avatar.asImageBitmap()) }
    } else {
        painterResource(R.drawable.default_user_avatar_m)
    }

    // Crop fills the circular clip and cuts off overflow, so non-square pictures are not
    // letterboxed.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun ProgressRing(progress: Float, modifier: Modifier) {
    // The animated value eases toward progress over one second and is multiplied by 360 below, so
    // 0.5 sweeps 180 degrees and 1.0 a full circle.
    val shareAnimation = animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 1_000),
        label = "ring",
    )

    // The lambda reads shareAnimation.value only while drawing, so animation frames redraw the
    // canvas without recomposing, and it is remembered per State object.
    val ringDrawScope: DrawScope.() -> Unit = remember(shareAnimation) {
        {
            val widthPx = PROGRESS_RING_WIDTH_DP.dp.toPx()
            // A stroke is centered on its path, so insetting by half the width keeps it inside the
            // canvas: a 10 dp stroke means a 5 dp inset on each side and a square 10 dp smaller.
            val padding = widthPx / 2
            val center = center
            val canvasSize = drawContext.size
            // Restoring in finally undoes the rotation even if drawing throws, and the saved size
            // is written back so later drawing sees the original canvas size.
            drawContext.canvas.save()
            try {
                // Start the arc at the top instead of the right-hand side
                drawContext.transform.rotate(degrees = -90f, pivot = center)
                drawArc(
                    brush = Brush.sweepGradient(listOf(GradientStart, GradientEnd)),
                    startAngle = 0f,
                    sweepAngle = shareAnimation.value * 360f,
                    useCenter = false,
                    topLeft = Offset(padding, padding),
                    size = Size(
                        width = size.width - widthPx,
                        height = size.height - widthPx,
                    ),
                    style = Stroke(
                        width = widthPx,
                        cap = StrokeCap.Butt,
                    ),
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = canvasSize
            }
        }
    }
    Canvas(modifier = modifier, onDraw = ringDrawScope)
}

/*
 * Lays out the edit form of the profile settings dialog: a completion header and progress bar,
 * then rows for name, contact details, birthday, gender and a save area. Each text field is drawn
 * by the caller's fieldContent lambda, which receives a ProfileField and the Modifier that sizes
 * it. This composable therefore only decides placement and widths. It reads everything from
 * ProfileSettingsState and passes ProfileSettingsActions down to the helpers that handle user
 * input. The large flag changes only the label text size.
 */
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
            progress = state.barPercent / 100f,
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
                ) { showTooltip -> EditContentPhoneField(state, labelSize, actions, showTooltip) }
            }
        }

        LabeledRow(
            label = R.string.profile_birthday,
            textSize = labelSize,
            modifier = Modifier.padding(top = 8.dp),
        ) {
            WithAlert(state.birthdayAlert, Modifier.weight(1.2f)) {
                EditContentBirthdayField(state, labelSize, actions)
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

/*
 * Provides two layout helpers: a composable that overlays a 20 dp alert badge at its bottom-right
 * corner, and a modifier that shifts content up and shrinks its reported height by the same
 * amount.
 */
// A composable that wraps content in a box with an optional alert badge, and a
// modifier that pulls the content upward by a given amount.
@Composable
private fun WithAlert(alert: Boolean, modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The extra 4 dp makes the outer box taller than the content, so the bottom-aligned badge
        // ends 4 dp below the content's lower edge.
        Box(modifier = Modifier.padding(bottom = if (alert) 4.dp else 0.dp)) { content() }
        if (alert) {
            Image(
                painter = painterResource(R.drawable.btn_alert),
                contentDescription = null,
                modifier = Modifier.size(20.dp).align(Alignment.BottomEnd)
            )
        }
    }
}

private fun Modifier.pullUp(amount: Dp): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Riduci l'altezza del layout per rimuovere lo spazio
    val pxPull = amount.roundToPx()
    // A 10 dp pull on 30 dp content reports 20 dp; a pull larger than the content clamps to zero
    // instead of going negative.
    val newHeight = (placeable.height - pxPull).coerceAtLeast(0)

    layout(placeable.width, newHeight) {
        // Sposta il contenuto verso l'alto di "amount"
        placeable.place(0, -pxPull)
    }
}

/*
 * Compose building blocks for a profile settings page: a read-only text field and an image picker,
 * each drawn as a rounded, clickable box. Neither keeps any state; the caller passes the current
 * value in and decides what a tap does through onClick. The private color constants at the end of
 * the file set the field's stroke, locked, error and hint colors.
 */
// Bordered, clickable box with an icon and a single text line; shows the hint
// in a lighter color when there is no text.
@Composable
private fun ReadOnlyField(
  text: String?,
  hint: String,
  icon: Int,
  textSize: TextUnit,
  onClick: () -> Unit,
  locked: Boolean = false,
  error: Boolean = false,
) {
  val shape = RoundedCornerShape(14.dp)
  // Only one border is applied: an error swaps the thin grey stroke for a thick red one, whether
  // or not the field is locked.
  val border =
    if (error) Modifier.border(3.dp, FieldError, shape)
    else Modifier.border(1.dp, FieldStroke, shape)
  // Locking only greys the background; the field still receives clicks.
  val background = if (locked) FieldLocked else Color.White
  // Clip comes before background and clickable, so both the fill and the ripple follow the rounded
  // corners; the border is drawn after the fill, so it stays visible.
  Box(
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(background)
        .then(border)
        .clickable(onClick = onClick)
  ) {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Image(painter = painterResource(id = icon), contentDescription = null)
      // Only null shows the hint, in the hint color; an empty string is drawn as empty black text.
      Text(
        text =  text ?: hint,
        maxLines = 1,
        style =
          profileStyle(FontWeight.Normal, textSize, if (text == null) HintColor else Color.Black)
            .copy(textAlign = TextAlign.Start),
      )
    }
  }
}

/**
 * Shows the chosen bitmap, or a placeholder icon when the value is null, under a bold label.
 */
@Composable
private fun ImagePicker(label: String, value: ImageBitmap?, onClick: () -> Unit) {
  Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
    Text(
      text = label,
      style = profileStyle(FontWeight.Bold, 17.sp),
      modifier = Modifier.padding(bottom = 6.dp),
    )
    // Height is fixed at 120dp while the width follows the content, so the box sizes to its image.
    Box(
      modifier =
        Modifier.height(120.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(Color.White)
          .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
          .clickable(onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      if (value != null) {
        Image(
          bitmap = value,
          contentDescription = label,
          contentScale = ContentScale.Fit,
          modifier =
            Modifier.fillMaxSize().padding(top = 10.dp).clip(RoundedCornerShape(12.dp)),
        )
      } else {
        Image(
          painter = painterResource(id = R.drawable.ic_insert_photo),
          contentDescription = null,
        )
      }
    }
  }
}

/**
 * FieldStroke, FieldLocked and FieldError are used only by the read-only field.
 */
private val FieldStroke = Color(0xFFCCCCCC)
private val FieldLocked = Color(0xFFC5C5C5)
private val FieldError = Color(0xFFFF0000)
private val HintColor = Color(0xFF6D6D76)

/*
 * Two private composables for the profile settings dialog: a gender choice button and a save
 * button. The gender button is highlighted only when its value equals the current selection
 * string, and a tap reports its value through actions.onGender; whoever handles that call must
 * update the selection for the highlight to move. The save button takes its colours from
 * ProfileSettingsState and runs the click callback it is given.
 */
/**
 * Used both as the selected gender background and as the save button colour when state.buttonColor
 * is null.
 */

@Composable
private fun GenderButton(
    label: Int,
    emoji: Int,
    value: String,
    selected: String?,
    textSize: TextUnit,
    actions: ProfileSettingsActions,
    modifier: Modifier
) {
    val isSelected = selected == value

    // LocalDensity converte la dimensione del testo (sp) in dp per l'icona
    val density = LocalDensity.current
    // l'icona è leggermente più grande del testo
    val iconSizePx = with(density) { (textSize * 1.364f).toDp() }

    // Every case-sensitive occurrence of "emoji" is removed without trimming, so "emoji X" becomes
    // " X" with the leading space kept.
    val cleanLabel = stringResource(label).replace("emoji", "")

    Box(modifier = modifier.padding(vertical = 8.dp), contentAlignment = Alignment.TopStart) {

        // Shadow and background come before clickable, so the ripple fills the rounded tile.
        // Padding comes last, so it sits inside the touch area and does not shrink it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .shadow(elevation = 2.dp, RoundedCornerShape(6.dp))
                .background(
                    if (isSelected) Orange else Color.White,
                    RoundedCornerShape(6.dp)
                )
                .clickable { actions.onGender(value) }
                .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(emoji),
                contentDescription = null,
                modifier = Modifier.size(iconSizePx),
                contentScale = ContentScale.FillBounds
            )

            // Dropping font padding keeps the single text line centred against the icon instead of
            // pushed down by extra font spacing.
            Text(
                text = cleanLabel,
                maxLines = 1,
                style = profileStyle(
                    weight = FontWeight.Normal,
                    size = textSize,
                    color = if (isSelected) Color.White else Color.Black
                ).copy(
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                )
            )
        }
    }
}

@Composable
private fun SaveButton(state: ProfileSettingsState, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the colour and the ripple inside the
    // 45dp rounded shape.
    Box(
        modifier = Modifier
            .width(300.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(45.dp))
            .background(state.buttonColor ?: Orange)
            .clickable(onClick = onClick)
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.profile_action),
            style = profileStyle(
                weight = FontWeight.ExtraBold,
                size = 20.sp,
                color = state.buttonTextColor
            )
        )
    }
}

/*
 * Renders the consent part of a profile settings dialog: two consent rows, an email tracking
 * section and a save button that calls actions.onSaveConsent. The same state and actions objects
 * are handed down unchanged to every child composable, which read values from state and report
 * user input through actions. A native ProgressBar wrapped in AndroidView provides a separate
 * saving indicator.
 */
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
        ConsentLabelAndSwitch(consent, s, state, actions)
    }
}

/*
 * Builds the email-tracking section of the profile settings page: a divider, a bold title, a row
 * pairing the tracking label with a switch, and a hint beneath. The switch reads its checked value
 * from the state's consent map and reports taps through the actions object, so it shows a new
 * value only once the caller updates that state.
 */
/* ─── Costanti colore ──────────────────────────────────────────────────── */
private val SubtitleColor = Color(0xB3000000)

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

/*
 * Provides small private building pieces for a profile settings dialog: an orange question-mark
 * badge that shows a tooltip at its end side, an animated on/off switch built from plain boxes,
 * and a helper for centered Nunito text styles. The switch keeps no state of its own. The caller
 * passes `checked` and receives the flipped value through `onCheckedChange`, then recomposes with
 * it so the thumb animates to the new position.
 */
/**
 * Shared accent for the info badge and the switch's track and thumb when on.
 */

@Composable
private fun InfoButton(tooltip: String) {
    // The 24.dp circle is the anchor content, and the tooltip text shows on its END side.
    Tooltip(tooltip, TooltipSide.END, textSize = 16.sp) {
        Box(Modifier.size(24.dp).clip(CircleShape).background(Orange), Alignment.Center) {
            Text("?", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun ConsentSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The thumb overhangs the track by 4.dp at both ends.
    val w = 44.dp; val h = 26.dp
    // With w = 44 and h = 26, the 26.dp thumb sits at 22.dp when on, spanning 22 to 48, and at
    // -4.dp when off, spanning -4 to 22.
    val thumb by animateDpAsState(if (checked) w - h + 4.dp else (-4).dp, label = "thumb")
    // Padding comes before `clickable`, so the vertical 13.dp margins are not touch targets and
    // only the 44×26 area toggles.
    Box(
        Modifier.padding(top = 13.dp, end = 5.dp, bottom = 13.dp).clickable { onCheckedChange(!checked) }.size(w, h),
        Alignment.CenterStart
    ) {
        // track (lower than the thumb)
        Box(
            Modifier.fillMaxWidth().height(18.dp).clip(RoundedCornerShape(9.dp))
                .background(if (checked) Orange.copy(alpha = 0.5f) else Color(0x61000000))
        )
        // thumb
        Box(
            Modifier
                .offset(x = thumb)
                .size(h)
                .shadow(3.dp, CircleShape)
                .background(if (checked) Orange else Color(0xFFECECEC), CircleShape)
        )
    }
}

/**
 * `color` defaults to black, and the text is always centered.
 */
internal fun profileStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Black) =
    TextStyle(
        color = color, fontSize = size, fontWeight = weight,
        fontFamily = nunito, textAlign = TextAlign.Center,
        platformStyle = PlatformTextStyle(includeFontPadding = true)
    )

/*
 * Draws a profile settings dialog page in Compose: a rounded gray card centred in the available
 * space, whose headline, subtitle and body change with state.mode, a corner button that closes or
 * goes back, and an optional keyboard strip along the bottom. The page holds no state of its own.
 * It reads ProfileSettingsState, sends taps out through ProfileSettingsActions, and leaves field
 * and keyboard rendering to the composables the caller passes in. The private helpers below supply
 * the corner button look, the text styles and a layout modifier that pulls the email line up.
 */
/**
 * Colours are ARGB hex with alpha first, so CloseShade and SubtitleColor are partly transparent
 * black.
 */
private val CardGray = Color(0xFFF3F5F9)
private val BackBlue = Color(0xFF4A96B8)
private val CloseShade = Color(0x58000000)
internal val InfoCircle = Color(0xFFB9B9B9)
internal val InfoText = Color(0xFF737373)
private val KeyboardBlue = Color(0xFF1D628A)

/** Profile dialog page: headline, mode-dependent content, corner button and keyboard area. */
@Composable
fun  ProfileSettingsPage(
    state: ProfileSettingsState,
    actions: ProfileSettingsActions,
    // Renders the given profile field.
    textField: @Composable (ProfileField, Modifier) -> Unit,
    // Shown at the bottom of the page while the keyboard is visible.
    keyboard: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once and reused for every padding and font size below, so the whole page follows a
    // single density check.
    val tvdpiOrLower = isTvdpiOrLower()
    // Box stacks its children, so the centred card and the bottom keyboard strip can overlap. The
    // keyboard is declared later and therefore draws on top of the card.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Centred card that wraps its content.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(32.dp))
                .background(CardGray),
        ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Headline per mode.
            val title = when (state.mode) {
                // The greeting suffix and the first name fill the string resource's placeholders
                // in that order.
                ProfileMode.HOME ->
                    stringResource(
                        R.string.profile_first_title,
                        state.greetingSuffix,
                        state.firstName,
                    )

                ProfileMode.EDIT ->
                    stringResource(
                        if (state.percent == 100) R.string.profile_edit_title
                        else R.string.profile_complete_title,
                    )

                ProfileMode.CONSENT -> stringResource(R.string.profile_edit_consensum)
            }
            // The two paddings add up, so on low-density screens the top gap is 4 + 12 = 16dp
            // instead of 12dp.
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = if (tvdpiOrLower) 4.dp else 0.dp)
                    .padding(12.dp),
                style = profileStyle(FontWeight.ExtraBold, if (tvdpiOrLower) 37.sp else 30.sp),
            )
            // Email shown under the greeting, pulled up against it.
            if (state.mode == ProfileMode.HOME) {
                // A null email shows as an empty string. The line keeps its place and the 8dp
                // pull-up, so the layout does not jump.
                Text(
                    text = state.email ?: "",
                    modifier = Modifier.pullUp(8.dp),
                    style = profileStyle(FontWeight.Normal, 19.sp, SubtitleColor),
                )
            }
            // Only the body below is keyed on mode and cross-fades over 300ms. The title and email
            // above switch at once. SizeTransform without clipping lets content draw past its
            // bounds while the card resizes.
            AnimatedContent(
                targetState = state.mode,
                transitionSpec = {
                    fadeIn(tween(300)) togetherWith fadeOut(tween(300)) using
                        SizeTransform(clip = false)
                },
                contentAlignment = Alignment.TopCenter,
                label = "profileMode",
            ) { mode ->
                ProfileSettingsPageModeContent(state, tvdpiOrLower, actions, textField, mode)
            }
        }
        // Home mode shows the close button in the top right corner; the other modes show
        // the back button in the top left corner.
        if (state.mode == ProfileMode.HOME) {

            // The button sits inside the card, so it aligns to the card's corners. The card's clip
            // rounds the outer corner, and this shape rounds only the inner one to match the
            // card's 32dp radius.
            CornerButton(
                    R.drawable.x_icon,
                    CloseShade,
                    RoundedCornerShape(bottomStart = 32.dp),
                    actions::onClose,
                    Modifier.align(Alignment.TopEnd)
            )

        } else {
            CornerButton(
                    R.drawable.back_arrow_icon,
                    BackBlue,
                    RoundedCornerShape(bottomEnd = 32.dp),
                    actions::onBack,
                    Modifier.align(Alignment.TopStart)
            )
        }
        }
        // When keyboardVisible is false, the strip is left out of composition entirely rather than
        // hidden.
        if (state.keyboardVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(KeyboardBlue),
                contentAlignment = Alignment.Center,
            ) { keyboard(Modifier.fillMaxWidth()) }
        }
    }

}

@Composable
private fun CornerButton(icon: Int, color: Color, shape: RoundedCornerShape, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the
    // shape. The padding comes last and grows the tap target around the 14dp icon to 54 by 46dp.
    Box(
        modifier = modifier
            .clip(shape)
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Icon(painterResource(icon), contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp)) }
}



/*
 * Builds parts of a profile settings page in Compose: a mode switch picks the home, edit or
 * consent content, a corner button wraps an icon in a clipped, clickable box, and the home layout
 * shows two tappable entries. All data is read from ProfileSettingsState on each recomposition,
 * and taps go to the ProfileSettingsActions callbacks, so no state is held here.
 */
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

/*
 * Builds parts of a profile settings screen in Compose: phone and birthday fields that wrap
 * ReadOnlyField and send taps to ProfileSettingsActions, an animated gradient progress bar drawn
 * on a Canvas, and a row that puts a string-resource label beside caller content. The fields read
 * a ProfileSettingsState passed in by the caller and keep no state of their own; only the progress
 * bar holds animation state.
 */
/**
 * Gradient endpoints for the progress fill, running from the bar's left edge to the right edge of
 * the filled part.
 */

/**
 * Forwards phoneLocked and phoneError to ReadOnlyField; the click lambda is remembered on state,
 * showTooltip and actions, so it is rebuilt whenever any of them changes.
 */
@Composable
private fun EditContentPhoneField(
    state: ProfileSettingsState,
    textSize: TextUnit,
    actions: ProfileSettingsActions,
    showTooltip: () -> Unit
) {
    // A locked phone number only shows the tooltip instead of opening the editor
    val onClick: () -> Unit = remember(state, showTooltip, actions) {
        { if (state.phoneLocked) showTooltip() else actions.onPhoneClick() }
    }
    ReadOnlyField(
        state.phone,
        stringResource(R.string.profile_phone_hint),
        R.drawable.phone,
        textSize,
        onClick,
        state.phoneLocked,
        state.phoneError
    )
}

@Composable
private fun EditContentBirthdayField(
    state: ProfileSettingsState,
    textSize: TextUnit,
    actions: ProfileSettingsActions
) {
    // Remembering the method reference on actions hands ReadOnlyField the same callback across
    // recompositions until actions changes.
    val onClick = remember(actions) { actions::onBirthdayClick }
    ReadOnlyField(
        state.birthday,
        stringResource(R.string.profile_birthday_input),
        R.drawable.birthday_cake,
        textSize,
        onClick
    )
}

@Composable
private fun ProgressBar(progress: Float, modifier: Modifier) {
    // Eases from the previous value to the new progress over 500 ms instead of jumping.
    val animProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(500),
        label = "bar"
    )
    Canvas(modifier.fillMaxWidth().height(15.dp)) {
        val strokePx = 1.dp.toPx()
        // Insets the bar by one stroke width on each side, e.g. a 300px canvas with a 2px stroke
        // gives 296px, and progress 0.5 fills 148px.
        val maxWidth = size.width - strokePx * 2
        val barW = maxWidth * animProgress
        // Zero or negative progress draws nothing.
        if (barW <= 0f) return@Canvas

        // Caps the radius at half the inner height; at 15dp tall with a 1dp stroke the inner
        // height is 13dp, so 6.5dp is used instead of 10dp.
        val cornerRadius = 10.dp.toPx().coerceAtMost((size.height - strokePx * 2) / 2)
        // The gradient spans only the filled width, so the whole colour range shows at any
        // progress.
        drawRoundRect(
            brush = Brush.horizontalGradient(listOf(GradientStart, GradientEnd), strokePx, strokePx + barW),
            topLeft = Offset(strokePx, strokePx),
            size = Size(barW, size.height - strokePx * 2),
            cornerRadius = CornerRadius(cornerRadius)
        )
    }
}

@Composable
private fun LabeledRow(
    label: Int,
    textSize: TextUnit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(label),
            modifier = Modifier.weight(0.5f),
            style = profileStyle(FontWeight.Normal, textSize).copy(textAlign = TextAlign.Start)
        )
        content()
    }
}
