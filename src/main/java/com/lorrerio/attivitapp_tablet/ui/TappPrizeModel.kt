/*
 * Pure helpers that turn coin counts into how prize cards look. prizePercent gives each card's
 * coverage, firstNotGettable scans the whole list of percents, and each card's percent, position
 * and that index then choose its style and whether its fill animates.
 */
package com.lorrerio.attivitapp_tablet.ui

/**
 * Percentage of a prize's [prizeCoins] already covered by the user's [userCoins]
 * (truncating integer division, guarding a zero-coin prize with a divisor of 1).
 */
internal fun prizePercent(userCoins: Int, prizeCoins: Int): Int =
    userCoins * 100 / if (prizeCoins == 0) 1 else prizeCoins

/**
 * The colouring rule for one prize card. The cherry and gold flags switch on at 25% and
 * 80%, and the fill is clamped to 100; any card after the first not-gettable prize has
 * no fill and no flags.
 */
internal fun prizeCardStyle(percent: Int, position: Int, firstNotGettable: Int): PrizeCardStyle {
    var fill = percent
    val showCherry = fill >= 25
    val showGold = fill >= 80
    if (fill > 100) fill = 100
    // The comparison is strict, so the first not-gettable card keeps its partial fill. With index
    // 2, positions 0 to 2 are styled and position 3 onward is blank.
    return if (firstNotGettable < position) PrizeCardStyle(0, false, false)
    else PrizeCardStyle(fill, showCherry, showGold)
}

/**
 * Index of the first prize the user cannot yet get (coverage below 100%), or the list
 * size when every prize is covered.
 */
internal fun firstNotGettable(percents: List<Int>): Int {
    // For example, [120, 100, 40, 90] gives 2, while [100, 150] gives 2, the list size, so no card
    // is blanked.
    val idx = percents.indexOfFirst { it < 100 }
    return if (idx == -1) percents.size else idx
}

/**
 * Whether a card should animate its fill: it is either the first not-gettable prize, or
 * the last card of the list when it is fully covered.
 */
internal fun isFillAnimated(position: Int, percent: Int, firstNotGettable: Int, count: Int): Boolean =
    firstNotGettable == position || (percent >= 100 && position == count - 1)
