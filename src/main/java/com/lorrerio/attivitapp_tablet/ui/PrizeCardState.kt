/*
 * A prize card's place in the prize panel: cards before the first one the user can't get yet are
 * the achieved ones.
 */
package com.lorrerio.attivitapp_tablet.ui

data class PrizeCardState(val index: Int)
