package com.lorrerio.attivitapp_tablet.ui

/** Background, icon size and text unit of a feedback card. */
internal class CardStyle(
    val background: Int,
    val iconSize: Int,
    val textInDp: Boolean
)
