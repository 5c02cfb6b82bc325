/*
 * Keeps a row of per-character columns that roll vertically from an old string to a new one, and
 * draws them into a DrawScope. retarget builds the columns from an edit script between the
 * previous target and the new text and marks the state unsettled. draw is then called with a
 * progress value each frame. finish or setStyle snap every column to its target and mark it
 * settled. Glyph layouts are cached per character under the current style, and the Paint font
 * metrics give the row height used for rolling.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import kotlin.math.abs

/**
 * Renderer del testo "rolling" attraverso dei [RollColumn]: ricorda il testo corrente (target) e ne
 * deriva la geometria. [draw] disegna, scrollando ciascuna colonna col `progress` da start a end e
 * interpolandone la larghezza.
 */
class RollingTextState(
    private val measurer: TextMeasurer,
    private val fontFamilyResolver: FontFamily.Resolver,
    private val density: Density,
    private var style: TextStyle,
    initial: String,
) {
    /** Ombra passata a drawText per ogni glifo disegnato. */
    var shadow: Shadow? = null

    /**
     * Single-character layouts keyed by char, valid only for the current style, so setStyle clears
     * them.
     */
    private val glyphs = HashMap<Char, TextLayoutResult>()
    private var fontMetrics = fontMetrics()

    /** Altezza di rigo del font corrente, in px. */
    var height: Float = fontMetrics.run { bottom - top }
        private set

    /**
     * Held in Compose state, so reassigning it in retarget, finish or setStyle invalidates readers
     * such as draw and layoutWidth.
     */
    private var columns: List<RollColumn> by mutableStateOf(
        List(initial.length) { RollColumn.settled(initial[it], widthOf(initial[it])) },
    )
    /**
     * While true, draw ignores the given progress and layoutWidth sums only target widths.
     */
    private var settled by mutableStateOf(true)

    /** Testo target corrente. */
    var target: String = initial
        private set

    /**
     * A char is measured only the first time it is asked for under the current style.
     */
    private fun glyph(c: Char): TextLayoutResult =
        glyphs.getOrPut(c) { measurer.measure(c.toString(), style) }

    /** Larghezza target (avanzamento) del glifo, 0 per il carattere nullo. */
    private fun widthOf(c: Char): Float =
        if (c == '\u0000') 0f else glyph(c).getLineRight(0)

    private fun fontMetrics(): Paint.FontMetrics {
        // Weight defaults to Normal; top is negative, so bottom - top is the full line height.
        val typeface = fontFamilyResolver
            .resolve(style.fontFamily, style.fontWeight ?: FontWeight.Normal).value as Typeface
        return Paint().apply {
            this.typeface = typeface
            textSize = with(density) { this@RollingTextState.style.fontSize.toPx() }
        }.fontMetrics
    }

    fun setStyle(style: TextStyle) {
        // An equal style keeps the cache and any running roll; a real change rebuilds settled
        // columns, dropping the animation.
        if (style == this.style) return
        this.style = style
        glyphs.clear()
        fontMetrics = fontMetrics()
        height = fontMetrics.run { bottom - top }
        columns = List(target.length) { RollColumn.settled(target[it], widthOf(target[it])) }
        settled = true
    }

    /** Porta il testo a [text]: calcola le colonne dei caratteri in uscita/entrata e riparte. */
    fun retarget(text: String) {
        // Columns with zero target width, such as those made by DELETE, are dropped, so the diff
        // runs against the text the last roll was heading to.
        val oldTargets = columns.filter { it.targetWidth > 0f }
        val oldString = String(oldTargets.map { it.targetChar }.toCharArray())
        val next = ArrayList<RollColumn>(oldTargets.size + text.length)
        var oldIndex = 0
        var newIndex = 0
        // oldIndex advances on SAME and DELETE and newIndex on SAME and INSERT, so each action
        // consumes characters in string order.
        for (action in columnActions(oldString, text)) {
            when (action) {
                ColumnAction.INSERT -> {
                    // An inserted character rolls in from the null char, which is never drawn and
                    // has zero width.
                    next += RollColumn.between('\u0000', 0f, text[newIndex], widthOf(text[newIndex]))
                    newIndex++
                }
                ColumnAction.SAME -> {
                    val old = oldTargets[oldIndex]
                    next += RollColumn.between(old.targetChar, old.targetWidth, text[newIndex], widthOf(text[newIndex]))
                    oldIndex++
                    newIndex++
                }
                ColumnAction.DELETE -> {
                    val old = oldTargets[oldIndex]
                    // A deleted character rolls to the null char and shrinks to zero width.
                    next += RollColumn.between(old.targetChar, old.targetWidth, '\u0000', 0f)
                    oldIndex++
                }
            }
        }
        target = text
        columns = next
        settled = false
    }

    /** Porta subito al testo corrente, senza rolling. */
    fun finish() {
        // Drops outgoing columns and snaps the rest to their targets, matching the last retarget
        // text at once.
        columns = columns.filter { it.targetWidth > 0f }
            .map { RollColumn.settled(it.targetChar, it.targetWidth) }
        settled = true
    }

    /**
     * Larghezza da riservare nel layout: a tick finito la larghezza del testo target, in tick per
     * ogni colonna la maggiore tra larghezza di partenza e di arrivo.
     */
    fun layoutWidth(): Float {
        var sum = 0.0
        // Mid-roll each column reserves the larger of its source and target width, e.g. 10 and 6
        // reserve 10, so the layout does not resize while the widths interpolate.
        if (settled) columns.forEach { sum += it.targetWidth }
        else columns.forEach { sum += maxOf(it.sourceWidth, it.targetWidth) }
        return sum.toFloat()
    }

    /** Disegna il testo in un DrawScope con [progress] del tick (0 = da, 1 = a). */
    fun draw(scope: DrawScope, progress: Float) {
        val p = if (settled) 1f else progress
        val currentWidth = columns.sumOf { it.widthAt(p).toDouble() }.toFloat()
        // Clipping to the current summed width and one line height hides neighbouring glyphs that
        // slide above or below the row.
        scope.clipRect(left = 0f, top = 0f, right = currentWidth, bottom = height) {
            var x = 0f
            columns.forEach { column ->
                translate(left = x) { drawColumn(column, p) }
                x += column.widthAt(p)
            }
        }
    }

    /** Disegna il carattere corrente della colonna e i due vicini, spostati in verticale secondo il progresso. */
    private fun DrawScope.drawColumn(column: RollColumn, progress: Float) {
        // stepProgress counts rows travelled along column.chars; e.g. start 2, end 5, progress 0.5
        // gives 1.5, so base is 3 and glyphs shift down half a row.
        val stepProgress = abs(column.end - column.start) * progress
        val steps = stepProgress.toInt()
        val direction = if (column.end >= column.start) 1 else -1
        val offsetY = (stepProgress - steps) * height * direction
        val base = column.start + steps * direction
        // Only base and its two neighbours can overlap the one-row band; indices outside chars and
        // null chars are skipped.
        for (idx in intArrayOf(base, base + 1, base - 1)) {
            if (idx !in column.chars.indices || column.chars[idx] == '\u0000') continue
            val glyph = glyph(column.chars[idx])
            // Puts every glyph's baseline at -fontMetrics.top below the row top, so all glyphs
            // share the Paint baseline.
            val baseline = -fontMetrics.top - glyph.firstBaseline
            drawText(glyph, topLeft = Offset(0f, (base - idx) * height + offsetY + baseline), shadow = shadow)
        }
    }
}
