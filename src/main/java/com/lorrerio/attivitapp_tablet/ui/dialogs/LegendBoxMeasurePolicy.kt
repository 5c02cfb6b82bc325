/*
 * Stacks exactly two children, both centred horizontally, and draws the second over the top of the
 * first. The box is as wide as the wider child and as tall as half the second plus all of the
 * first.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Sovrappone il secondo elemento alla parte superiore del primo, per metà della sua altezza.
 */
private object LegendBoxMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Nessuna dimensione minima, così ciascun elemento prende la sua misura naturale.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        // Reading indices 0 and 1 throws if there are fewer than two children, and any extra
        // children are ignored.
        val numeroPlaceable = measurables[0].measure(looseConstraints)
        val testoPlaceable = measurables[1].measure(looseConstraints)
        // metà del testo = quanto si sovrappone al numero
        val sovrapposizione = testoPlaceable.height / 2
        // larghezza dell'aggregato = il piu grande dei due
        val contentWidth = maxOf(numeroPlaceable.width, testoPlaceable.width)
        // altezza: il numero parte a metà del testo, quindi (meta testo + altezza numero).
        val layoutHeight = sovrapposizione + numeroPlaceable.height
        // Example: a first child 30 wide and 40 high with a second 50 wide and 20 high gives a 50
        // by 50 box, with the first at x 10, y 10.
        return layout(contentWidth, layoutHeight) {
            numeroPlaceable.placeRelative(
                x = (contentWidth - numeroPlaceable.width) / 2,
                y = sovrapposizione,
            )
            // Placed last, so it draws above the first where they overlap.
            testoPlaceable.placeRelative(
                x = (contentWidth - testoPlaceable.width) / 2,
                y = 0,
            )
        }
    }
}
