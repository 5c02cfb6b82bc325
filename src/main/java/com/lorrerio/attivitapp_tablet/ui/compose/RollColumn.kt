/*
 * Describes how one character column of an animated number moves from an old glyph to a new one.
 * between picks the path: two digit slots become start and end rows in a shared digit list, going
 * the shorter way around the ten digits, while any change involving a non-digit becomes a one- or
 * two-glyph flip list. widthAt interpolates the width linearly, so the measured text resizes
 * smoothly as progress runs from 0 to 1.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

/**
 * One column of a rolling text: a list of characters that scrolls from its start to its
 * end row, plus the width it contributes to the measured text. [start] and [end] are list
 * indices (not character values).
 */
internal class RollColumn(
    val chars: CharArray,
    val start: Int,
    val end: Int,
    val sourceWidth: Float,
    val targetWidth: Float,
    /** The glyph this column lands on. */
    val targetChar: Char,
) {
    /** Column width at animation progress [p] (0 = old string, 1 = new string). */
    fun widthAt(p: Float): Float = sourceWidth + (targetWidth - sourceWidth) * p

    companion object {
        /** A column that doesn't animate: it shows [c] and contributes [width]. */
        fun settled(c: Char, width: Float) = RollColumn(charArrayOf(c), 0, 0, width, width, c)

        /**
         * The column between two glyphs: digit-for-digit changes roll through the digit
         * list taking the shorter way around; transitions involving a non-digit slot flip
         * between the two glyphs. [currentWidth] / [targetWidth] are the glyph widths
         * measured in the two strings.
         */
        fun between(current: Char, currentWidth: Float, target: Char, targetWidth: Float): RollColumn {
            var from = digitPosition(current)
            var to = digitPosition(target)
            if (from >= 0 && to >= 0) {
                // A NUL slot never wraps, so it always rolls straight from or to index 0.
                if (current != '\u0000' && target != '\u0000') {
                    // Prefer wrapping around the ten digits when that path is shorter.
                    if (to < from) {
                        // Example: '9' to '1' gives from 10 and to 2; wrapping costs 2 rows
                        // against 8, so to becomes 12.
                        if (10 - from + to < from - to) {
                            to += 10
                        }
                    } else if (from < to && 10 - to + from < to - from) {
                        // Mirror case: '1' to '9' gives from 2 and to 10, so from becomes 12 and
                        // the roll runs from 12 down to 10.
                        from += 10
                    }
                }
                return RollColumn(DIGIT_LIST, from, to, currentWidth, targetWidth, target)
            }
            // Transition to/from a non-digit slot: flip between the two glyphs.
            val flip = if (current == target) charArrayOf(current) else charArrayOf(current, target)
            // An unchanged glyph gives end 0 and no movement; otherwise the end is 1.
            return RollColumn(flip, 0, flip.size - 1, currentWidth, targetWidth, target)
        }

        private fun digitPosition(c: Char): Int = when {
            c == '\u0000' -> 0          // NUL char sits first in the digit list
            // '0' maps to 1 because the NUL slot holds index 0.
            isDigit(c) -> c - '0' + 1
            else -> -1                  // non-digit: not part of the roll
        }
    }
}
