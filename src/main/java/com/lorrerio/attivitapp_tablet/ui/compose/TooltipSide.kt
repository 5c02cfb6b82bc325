/*
 * Sides on which a tooltip can sit relative to its anchor.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

enum class TooltipSide {
    START,
    END,
    TOP,
}
