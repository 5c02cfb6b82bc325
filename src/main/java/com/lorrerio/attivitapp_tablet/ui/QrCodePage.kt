/*
 * Builds a full-screen page where a camera preview fills the body behind a dark top gradient, with
 * a title on the left, a white phone-entry panel on the right and a close button at the top right.
 * QrCodePage holds no state of its own: it passes the phone text, feedback, prefix flags and
 * callbacks unchanged to PhoneCard, which forwards them to NumberEntryBody. When payFirstCoins is
 * set, a coin strip sits above the body and PhoneCard switches to compact spacing. QrTitle turns
 * the first occurrence of a marker word in the title into an inline glyph. The result of
 * isTvdpiOrLower chooses between two sets of sizes throughout.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.lorrerio.attivitapp_tablet.R
import com.lorrerio.attivitapp_tablet.ui.compose.isTvdpiOrLower
import com.lorrerio.attivitapp_tablet.ui.dialogs.NumberEntryBody
import com.lorrerio.attivitapp_tablet.ui.dialogs.PhoneFeedback
import com.lorrerio.restlibrary.ui.theme.nunito

// Chiave del contenuto inline: [QrTitle] sostituisce questo segnaposto nel titolo con l'emoji.
private const val EMOJI_KEY = "emoji"

// Angolo raccordato in basso a sinistra della X di chiusura.
private val ExitShape = RoundedCornerShape(bottomStart = 32.dp)

/** A capo bilanciato per il testo del consenso. */
val ConsentLineBreak = LineBreak.Paragraph.copy(strategy = LineBreak.Strategy.Balanced)

/**
 * Pagina QR a tutto schermo: preview della camera dietro, titolo a sinistra e pannello per il
 * numero di telefono a destra; la X in alto a destra chiude.
 *
 * [camera]: slot con la preview della camera, riempie tutta l'area sotto l'eventuale striscia monete.
 */
@Composable
internal fun QrCodePage(
    title: String,
    phoneText: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    consent: AnnotatedString,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    camera: @Composable () -> Unit = {},
    /** Se non nullo: mostra la striscia delle monete in alto e compatta il pannello telefono. */
    payFirstCoins: Int? = null,
) {
    // Read once and reused for every size choice below. When true, most sizes grow (title 28 vs 22
    // sp, gradient 250 vs 220 dp, consent 13 vs 12 sp), but the close icon shrinks from 35 to 32
    // dp.
    val isTvdpi = isTvdpiOrLower()
    // The outer Column stacks the optional strip over the body. The body's weight(1f) gives it all
    // the height the strip leaves, so the layers inside it share that reduced height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Striscia delle monete in cima alla pagina, sopra il resto del contenuto.
        if (payFirstCoins != null) {
            // zIndex(1f) makes the strip draw over the body wherever the two overlap.
            PayFirstCoinsStrip(payFirstCoins, modifier = Modifier.zIndex(1f))
        }
        // ---- body: 2 colonne con la preview camera dietro ----
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                // Tiene la preview entro i limiti del Box.
                .clipToBounds(),
        ) {
            // Preview della camera a tutto schermo su sfondo nero.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            ) {
                // The slot is composed inside a black box that fills the body. With the default
                // empty lambda, only the black background shows behind the overlays.
                camera()
            }

            // Sfumatura scura in alto per il contrasto del titolo.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTvdpi) 250.dp else 220.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xCC000000), Color.Transparent),
                        ),
                    ),
            )

            // Titolo a sinistra, pannello telefono a destra.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Sinistra: titolo.
                QrTitle(
                    title = title,
                    size = if (isTvdpi) 28.sp else 22.sp,
                    modifier = Modifier
                        .weight(1.2f)
                        .padding(top = 36.dp),
                )

                // Destra: pannello telefono.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color.White)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Compact mode follows from payFirstCoins being non-null, so the panel gives
                    // up vertical spacing whenever the strip takes height from the body. Every
                    // other argument is passed through unchanged.
                    PhoneCard(
                        phoneText = phoneText, feedback = feedback,
                        prefix = prefix, ghostItalian = ghostItalian, saveVisible = saveVisible,
                        onDigit = onDigit, onDelete = onDelete, onSave = onSave, onPrefixClick = onPrefixClick,
                        compact = payFirstCoins != null,
                    )
                    // Testo del consenso, centrato sotto il pannello.
                    Text(
                        text = consent,
                        modifier = Modifier.fillMaxWidth(),
                        style = TextStyle(
                            color = Color(0xFF636363), fontSize = if (isTvdpi) 13.sp else 12.sp, fontFamily = nunito,
                            textAlign = TextAlign.Center,
                            platformStyle = PlatformTextStyle(includeFontPadding = true),
                            lineBreak = ConsentLineBreak,
                        ),
                    )
                }
            }

            // X di chiusura in alto a destra.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(ExitShape)
                    .background(Color(0x58000000))
                    .clickable(onClick = onExit)
                    .padding(12.dp),
            ) {
                // FillBounds stretches the drawable to the square size whatever its aspect ratio.
                // The clickable area is the enclosing Box including its 12 dp padding, so the
                // target is 35 + 24 = 59 dp square normally and 56 dp on low density.
                Image(
                    painter = painterResource(R.drawable.x_icon),
                    contentDescription = null,
                    modifier = Modifier.size(if (isTvdpi) 32.dp else 35.dp),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
    }
}

/**
 * Only the first occurrence of EMOJI_KEY becomes inline content. Any later occurrence stays as
 * plain text, and a title without the key is shown unchanged.
 */
@Composable
private fun QrTitle(
    title: String,
    size: TextUnit,
    modifier: Modifier = Modifier,
) {
    // The match is case-sensitive, and indexOf returns -1 when the key is absent, which selects
    // the plain branch below.
    val emojiIndex = title.indexOf(EMOJI_KEY)
    val annotated = AnnotatedString.Builder().run {
        if (emojiIndex < 0) {
            append(title)
        } else {
            // For the title "Ciao emoji!" the index is 5, so this appends "Ciao ".
            append(title.substring(0, emojiIndex))
            // The first argument is the id looked up in the inlineContent map of the Text below,
            // so it must equal that map's key. The second is the alternate text used in place of
            // the placeholder when it is not rendered.
            appendInlineContent(EMOJI_KEY, EMOJI_KEY)
            // This skips past the key: for "Ciao emoji!" it is substring(5 + 5 = 10), which
            // appends "!".
            append(title.substring(emojiIndex + EMOJI_KEY.length))
        }
        toAnnotatedString()
    }

    // The placeholder is 1.2 em square, so it scales with the title's font size and is centred on
    // the text line. The child Text inside it uses default styling, not the white ExtraBold title
    // style.
    Text(
        text = annotated,
        modifier = modifier.fillMaxWidth(),
        inlineContent = mapOf(
            EMOJI_KEY to InlineTextContent(
                placeholder = Placeholder(1.2.em, 1.2.em, PlaceholderVerticalAlign.TextCenter),
                children = { Text(text = "\uD83D\uDC4B") },
            ),
        ),
        style = TextStyle(
            color = Color.White,
            fontSize = size,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = nunito,
            textAlign = TextAlign.Center,
            platformStyle = PlatformTextStyle(includeFontPadding = true),
        ),
    )
}

/**
 * Pannello bianco per l'inserimento del numero di telefono: icona smartphone e titolo centrati
 * sopra a [NumberEntryBody].
 */
@Composable
internal fun PhoneCard(
    phoneText: String,
    feedback: PhoneFeedback,
    prefix: String,
    ghostItalian: Boolean,
    saveVisible: Boolean,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    onPrefixClick: () -> Unit,
    title: String = stringResource(R.string.qrcode_phone),
    /** Moltiplicatore sulla dimensione del titolo. */
    titleScale: Float = 1.05f,
    shape: Shape = RectangleShape,
    elevation: Dp = 0.dp,
    /** Spaziature verticali ridotte. */
    compact: Boolean = false,
) {
    // Recomputed here because PhoneCard can also be used outside QrCodePage.
    val isTvdpi = isTvdpiOrLower()
    // Order matters here: the outer padding sits outside the shadow, and the shadow and clip use
    // the same shape so the white background follows its outline. The defaults, RectangleShape
    // with 0 dp elevation, give a flat rectangular panel.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .shadow(elevation = elevation, shape = shape)
            .clip(shape)
            .background(Color.White),
    ) {
        // Top padding is 16 dp normally and 8 dp in compact mode. Horizontal padding stays at 8 dp
        // in both cases.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 8.dp, start = 8.dp, top = if (!compact) 16.dp else 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no content description, so accessibility services skip the icon and rely on
            // the title text next to it.
            Image(
                painter = painterResource(R.drawable.icon_smartphone),
                contentDescription = null,
                modifier = Modifier.size( if (isTvdpi) 55.dp else 47.dp),
            )
            // Spacer.size sets both dimensions, but inside this Row only its width has a visible
            // effect as the gap between the icon and the title.
            Spacer(modifier = Modifier.size(if (isTvdpi) 16.dp else 13.dp))
            // The base size is scaled by titleScale. With the default 1.05, this gives 22 × 1.05 =
            // 23.1 sp on low density and 18 × 1.05 = 18.9 sp otherwise.
            Text(
                text = title,
                style = TextStyle(
                    color = Color.Black, fontSize =(if (isTvdpi) 22 else 18 ).sp * titleScale,
                    fontWeight = FontWeight.ExtraBold, fontFamily = nunito,
                    textAlign = TextAlign.Center,
                    platformStyle = PlatformTextStyle(includeFontPadding = true),
                ),
            )
        }
        // The phone field is always shown from this panel. Compact mode is forwarded so the entry body tightens its spacing together
        // with the header above.
        NumberEntryBody(
            phone = true,
            text = phoneText,
            feedback = feedback,
            prefix = prefix,
            ghostItalian = ghostItalian,
            saveVisible = saveVisible,
            onDigit = onDigit,
            onDelete = onDelete,
            onSave = onSave,
            onPrefixClick = onPrefixClick,
            compact = compact,
        )
    }
}
