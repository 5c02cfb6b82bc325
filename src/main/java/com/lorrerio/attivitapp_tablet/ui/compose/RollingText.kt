/*
 * Animates a change of displayed text as a row of columns, each sliding from its old character to
 * its new one. columnActions walks the old and new strings together and emits one SAME, INSERT or
 * DELETE per column, aligning digit runs by edit distance. RollingText keeps one state object
 * across recompositions and retargets it whenever text changes. It then drives a progress value
 * from 0 to 1 and calls finish, in that order. Layout sizes the node from the state's width and
 * height, and drawing hands the state the overshoot-interpolated progress.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

import android.view.animation.OvershootInterpolator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import com.lorrerio.restlibrary.ui.theme.nunito

private const val DIGITS = "0123456789"
const val EMPTY_CHAR = '\u0000'

internal fun isDigit(c: Char) = c in '0'..'9'

/**
 * Computes the column operations that align [source] with [target].
 *
 * Runs of digits present on both sides are aligned with an edit distance (see
 * [appendDigitsActions]); other characters are matched one to one, and a digit facing a
 * non-digit yields an INSERT or DELETE. Whatever is left over at the end of either string is
 * deleted or inserted.
 */
internal fun columnActions(source: String, target: String): List<ColumnAction> {
    // Each non-digit pair, or digit facing non-digit, advances the indices by at most one per
    // action; whole digit runs are consumed at once inside the loop.
    val actions = mutableListOf<ColumnAction>()
    var si = 0
    var ti = 0
    while (si < source.length && ti < target.length) {
        val sd = isDigit(source[si])
        val td = isDigit(target[ti])
        when {
            sd && td -> {
                // Both digit: align the contiguous digit sections by edit distance.
                val sEnd = nextNonDigit(source, si)
                val tEnd = nextNonDigit(target, ti)
                appendDigitsActions(actions, source, target, si, sEnd, ti, tEnd)
                si = sEnd; ti = tEnd
            }
            // Source digit facing a target non-digit: the target character is inserted and the
            // source digit waits for the next step.
            sd -> { actions.add(ColumnAction.INSERT); ti++ }
            td -> { actions.add(ColumnAction.DELETE); si++ }
            else -> { actions.add(ColumnAction.SAME); si++; ti++ }
        }
    }
    // Only one of these repeats can add anything, since the loop ends once either string is used
    // up.
    repeat(source.length - si) { actions.add(ColumnAction.DELETE) }
    repeat(target.length - ti) { actions.add(ColumnAction.INSERT) }
    return actions
}

private fun nextNonDigit(text: String, from: Int): Int {
    // Returns the index of the first non-digit at or after from, or text.length when the run
    // reaches the end.
    for (i in from until text.length) if (!isDigit(text[i])) return i
    return text.length
}

/**
 * Runs edit-distance DP over two digit sections and appends the resulting SAME, INSERT and
 * DELETE operations to [actions].
 *
 * When both sections are the same length, every character maps to itself with no changes.
 */
private fun appendDigitsActions(
    actions: MutableList<ColumnAction>,
    source: String, target: String,
    si: Int, se: Int, ti: Int, te: Int
) {
    // m and n are the run lengths; se and te are exclusive ends.
    val m = se - si; val n = te - ti
    // Equal-length sections map column by column.
    if (m == n) {
        // For example, "19" to "20" yields SAME, SAME, so each digit rolls in its own column and
        // no column appears or vanishes.
        for (k in 0 until m) actions.add(ColumnAction.SAME)
        return
    }
    // Edit-distance DP; a mismatched diagonal step counts as one edit.
    val dist = Array(m + 1) { IntArray(n + 1) }
    // Base cases: turning i digits into none costs i deletes, and j digits from none costs j
    // inserts.
    for (i in 0..m) dist[i][0] = i
    for (j in 0..n) dist[0][j] = j
    for (i in 1..m) for (j in 1..n) {
        val cost = if (source[si + i - 1] == target[ti + j - 1]) 0 else 1
        dist[i][j] = minOf(dist[i - 1][j] + 1, dist[i][j - 1] + 1, dist[i - 1][j - 1] + cost)
    }
    // Backtrack to collect the ops (build in reverse, then flip).
    val ops = mutableListOf<ColumnAction>()
    var i = m; var j = n
    while (i > 0 || j > 0) {
        when {
            i == 0 -> { ops.add(ColumnAction.INSERT); j-- }
            j == 0 -> { ops.add(ColumnAction.DELETE); i-- }
            else -> when {
                // Ties fall through to SAME, then DELETE, so INSERT is chosen only when strictly
                // cheaper. Example "12" to "123": at (2,3) dist[2][2]=0 beats 2 and 1, giving
                // INSERT; (2,2) and (1,1) then give SAME, and the reversed result is SAME, SAME,
                // INSERT.
                dist[i][j - 1] < dist[i - 1][j] && dist[i][j - 1] < dist[i - 1][j - 1] -> {
                    ops.add(ColumnAction.INSERT); j--
                }
                dist[i - 1][j] < dist[i - 1][j - 1] -> { ops.add(ColumnAction.DELETE); i-- }
                else -> { ops.add(ColumnAction.SAME); i--; j-- }
            }
        }
    }
    actions.addAll(ops.asReversed())
}

/**
 * Twenty-one entries: EMPTY_CHAR at index 0, then digit d at index 1+d and again at 11+d.
 */
internal val DIGIT_LIST = charArrayOf(EMPTY_CHAR) + DIGITS.toCharArray() + DIGITS.toCharArray()

/**
 * Animated counter/text where each character slides on its own column – a "slot machine"
 * effect that plays whenever [text] changes.
 */
@Composable
fun RollingText(
    text: String,
    animationMillis: Long,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    shadow: Shadow? = null
) {
    val measurer = rememberTextMeasurer()
    val fontFamilyResolver = LocalFontFamilyResolver.current
    val density = LocalDensity.current
    val style = remember(fontSize, color) {
        TextStyle(
            color = color, fontSize = fontSize, fontWeight = FontWeight.ExtraBold,
            fontFamily = nunito, platformStyle = PlatformTextStyle(includeFontPadding = true)
        )
    }
    // Keyed only to the measurer, so the same state survives text, style and shadow changes; the
    // initial text is passed in, so the first effect run returns early without animating.
    val state = remember(measurer) {
        RollingTextState(measurer, fontFamilyResolver, density, style, text)
    }
    // Pushes the latest shadow and style into the long-lived state after each successful
    // composition, since the remember key above does not track them.
    SideEffect {
        state.shadow = shadow
        state.setStyle(style)
    }
    // Starts at 1f so the text is drawn settled before any change happens.
    val progress = remember { Animatable(1f) }
    val interpolator = remember { OvershootInterpolator() }
    val durationState = rememberUpdatedState(animationMillis)

    // Keyed only to `text`; the duration is read through rememberUpdatedState so a change
    // of duration does not restart the effect.
    LaunchedEffect(text) {
        if (text == state.target) return@LaunchedEffect
        if (durationState.value <= 0L) {
            // No animation: retarget directly.
            state.retarget(text)
        } else {
            // Reset to 0, load new text, then drive to 1f.
            progress.snapTo(0f)
            // Progress is already snapped to 0 here, so the first frame drawn after retargeting
            // shows the start position rather than the end.
            state.retarget(text)
            // Linear easing is used because the curve is applied at draw time by the overshoot
            // interpolator, which briefly exceeds 1 before settling.
            progress.animateTo(1f, tween(durationState.value.toInt(), easing = LinearEasing))
        }
        // Settle the state once the animation ends (or right away for an instant change).
        state.finish()
        // Leave progress at 1f for the next change.
        progress.snapTo(1f)
    }

    Spacer(modifier = modifier
        .layout { measurable, constraints ->
            val w = constraints.constrainWidth(state.layoutWidth().toInt())
            val h = constraints.constrainHeight(state.height.toInt())
            // The spacer is measured at exactly the constrained state size, so the node's size
            // follows the state's width and height.
            val p = measurable.measure(Constraints.fixed(w, h))
            layout(w, h) { p.place(0, 0) }
        }
        .drawBehind {
            state.draw(this, interpolator.getInterpolation(progress.value))
        }
    )
}
