/*
 * Builds a first-visit welcome card in Jetpack Compose and turns privacy HTML into styled text for
 * it. FirstVisitPage sizes a cover image from the card width and draws Header (welcome line, shop
 * name, rotating-ray avatar) over it. A centered Column then starts partly over the cover's lower
 * edge and holds the visit counter, greeting, tappable privacy text and NextButton. All text goes
 * through firstVisitStyle, so every label shares the nunito font, centered alignment and font
 * padding. privacyAnnotatedString can produce the AnnotatedString that the privacy parameter
 * takes.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import android.text.style.URLSpan
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.restlibrary.ui.theme.nunito

/* ---------- PRIVACY BODY → AnnotatedString con link sottolineati ---------- */

fun privacyAnnotatedString(html: String): AnnotatedString {
    // Parsed only to read URLSpan positions; the visible text appended below comes from
    // htmlToAnnotatedString.
    val spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    val annotated = htmlToAnnotatedString(html)

    // Sottolinea i tratti che nell'HTML sono link, limitati alla lunghezza del testo convertito
    return buildAnnotatedString {
        append(annotated)
        // Span offsets index the HtmlCompat result, so they are clamped to annotated's length: a
        // link ending at 120 in a 100-char string is underlined only up to 100, and one starting
        // past the end becomes an empty range at 100.
        spanned.getSpans(0, spanned.length, URLSpan::class.java).forEach { sp ->
            val s = spanned.getSpanStart(sp).coerceIn(0, annotated.length)
            val e = spanned.getSpanEnd(sp).coerceIn(0, annotated.length)
            // Only an underline is added, with no URL annotation, so the result carries no link
            // target and taps depend on the clickable around the Text that shows it.
            addStyle(SpanStyle(textDecoration = TextDecoration.Underline), s, e)
        }
    }
}

/* ---------- FISSI ---------- */

// Sfondo card chiaro #E0E0E0
private val CardGray = Color(0xFFE0E0E0)
/**
 * Width-to-height ratio of the cover: a 735dp-wide card gives a 400dp-tall cover.
 */
private const val COVER_RATIO = 1.8375f

/**
 * Turns on includeFontPadding so each line keeps the font's extra top and bottom padding;
 * firstVisitStyle applies it to every style here.
 */
private fun TextStyle.pad() = this.copy(
    platformStyle = PlatformTextStyle(includeFontPadding = true)
)

/* ---------- CARD ---------- */

@Composable
fun FirstVisitPage(
    shopName: String,
    visitCounter: AnnotatedString,
    greeting: String,
    privacy: AnnotatedString,
    avatarRes: Int,
    /** Se fornito sostituisce l'avatar di avatarRes. */
    avatar: ImageBitmap?,
    buttonColor: Color,
    onPrivacy: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
    /** Animazione raggi avatar. */
    animate: Boolean = true,
) {
    val isTV = isTvdpiOrLower()
    // Larger overlap when isTvdpiOrLower is true: with a 400dp cover the Column starts at 368dp
    // instead of 384dp.
    val overlapDp = if (isTV) 32.dp else 16.dp   // sovrapposizione della card sulla cover

    // Supplies maxWidth for the cover height; its children stack, so cover, Header and Column are
    // drawn in that order, each over the previous.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(CardGray)
    ) {
        // Altezza cover proporzionale alla larghezza della card
        val coverHeight = maxWidth / COVER_RATIO

        // Immagine di copertina
        Image(
            painter = painterResource(R.drawable.firstvisit_cover),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight),
            contentScale = ContentScale.FillBounds
        )

        // Header has no top offset, so it is laid out over the top of the cover image.
        Header(shopName, avatarRes, avatar, animate)

        // La colonna parte sovrapposta alla parte bassa della cover
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = coverHeight - overlapDp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // visitCounter is already an AnnotatedString, so any spans it carries override this
            // base style wherever they set the same attribute.
            Text(
                text = visitCounter,
                style = firstVisitStyle(FontWeight.Normal, 18.sp)
            )

            // Only the greeting gets bottom padding, which separates the welcome text from the
            // privacy note.
            Text(
                text = greeting,
                style = firstVisitStyle(FontWeight.ExtraBold, 28.sp),
                modifier = Modifier.padding(bottom = 20.dp)
            )

            // Remembered so the same interaction source survives recomposition; with indication
            // null a tap shows no ripple.
            val src = remember { MutableInteractionSource() }
            // The whole paragraph is one click target: a tap anywhere, underlined or not, calls
            // onPrivacy.
            Text(
                text = privacy,
                style = firstVisitStyle(FontWeight.Normal, 11.sp),
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .clickable(interactionSource = src, indication = null, onClick = onPrivacy)
            )

            NextButton(
                color = buttonColor,
                onClick = onNext,
                modifier = Modifier.padding(top = 4.dp, bottom = 20.dp)
            )
        }
    }
}

/* ---------- HEADER (sopra la metà) ---------- */

@Composable
private fun Header(shopName: String, avatarRes: Int, avatar: ImageBitmap?, animate: Boolean) {
    // Welcome text, shop name and avatar, centered across the full card width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.first_visit_welcome),
            style = firstVisitStyle(FontWeight.Normal, 20.sp, Color.White),
            modifier = Modifier.padding(top = 10.dp)
        )

        // Kept to a single line with an ellipsis, so a long shop name cannot push the avatar
        // further down.
        Text(
            text = shopName,
            style = firstVisitStyle(FontWeight.ExtraBold, 42.sp, Color.White),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        // Pulled up 10dp toward the shop name.
        Avatar(
            avatarRes = avatarRes,
            avatar = avatar,
            animate = animate,
            modifier = Modifier.offset(y = (-10).dp)
        )
    }
}

/** Avatar 180dp centrato: raggi animati a tutta dimensione + logo 120dp sopra. */
@Composable
private fun Avatar(
    avatarRes: Int, avatar: ImageBitmap?, animate: Boolean, modifier: Modifier = Modifier,
) {
    // The 180dp box holds the rays and the 120dp logo leaves a 30dp ring of rays visible on each
    // side; a non-null avatar bitmap takes precedence over avatarRes.
    Box(
        modifier = modifier.size(180.dp),
        contentAlignment = Alignment.Center
    ) {
        // Raggi: rotazione continua 0→360 in 4500ms
        val rotation = if (animate) {
            // Created only when animate is true; because the branch is chosen during composition,
            // toggling animate adds or drops the transition.
            val rays = rememberInfiniteTransition(label = "rays")
            // A linear 4500ms turn gives 80 degrees per second; Restart jumps from 360 back to 0,
            // which looks identical, so the spin appears continuous.
            val angle by rays.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 4500, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "raysAngle"
            )
            angle
        } else 0f
        // Fills the whole 180dp box and rotates about its center; with animate false it stays at 0
        // degrees.
        Image(
            painter = painterResource(R.drawable.avatar_raylight),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = rotation }
        )

        // Logo attività: 120dp, circolare, sopra i raggi, centrato
        Image(
            painter = avatar?.let { BitmapPainter(it) } ?: painterResource(avatarRes),
            contentDescription = null,
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    }
}

/* ---------- PULSANTE ---------- */

@Composable
private fun NextButton(color: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, so the 58.5dp-tall button has fully round
    // ends (29.25dp radius); clip comes before background and clickable so both follow that shape.
    Box(
        modifier = modifier
            .width(300.dp)
            .height(58.5.dp)
            .clip(RoundedCornerShape(50))
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.next),
            style = firstVisitStyle(FontWeight.ExtraBold, 20.sp, Color.White)
        )
    }
}

/* ---------- TYPO HELPER ---------- */

private fun firstVisitStyle(weight: FontWeight, size: TextUnit, color: Color = Color.Black) =
    TextStyle(
        color = color,
        fontSize = size,
        fontWeight = weight,
        fontFamily = nunito,
        textAlign = TextAlign.Center
    ).pad()
