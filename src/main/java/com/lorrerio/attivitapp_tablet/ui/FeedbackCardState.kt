/*
 * Holds a feedback card's visibility, text, icon, show counter and exit flag as Compose snapshot
 * state, so composables reading these properties recompose when imperative code calls show,
 * dismiss or hide. Outside this class the properties can only be read. show always clears
 * instantExit before making the card visible, so a card shown after hide never inherits the
 * instant flag, while dismiss leaves the flag as it was.
 */
package com.lorrerio.attivitapp_tablet.ui

import androidx.annotation.DrawableRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state of a feedback card, driven from imperative call-sites.
 *
 * [show] puts the card on screen with new text, [dismiss] takes it off, and [hide] takes it off while
 * flagging [instantExit].
 */
class FeedbackCardState(@DrawableRes defaultIcon: Int) {

    /** Whether the card should be on screen. Flipped by [show]/[dismiss]/[hide]. */
    var visible by mutableStateOf(false)
        private set

    /** Text shown on the card. */
    var text by mutableStateOf("")
        private set

    /** Icon shown on the card; [show] can replace it. */
    @get:DrawableRes var iconRes by mutableIntStateOf(defaultIcon)
        private set

    /** Incremented on every [show], so a repeated [show] can be told apart from the previous one. */
    var showCount by mutableIntStateOf(0)
        private set

    /** True after [hide], cleared again by [show]. */
    var instantExit by mutableStateOf(false)
        private set

    /**
     * Show the card with [text]. Pass [iconRes] to swap the icon, or leave it null to keep the current one.
     */
    fun show(text: String, @DrawableRes iconRes: Int? = null) {
        // Cleared first so that a flag left by an earlier hide never applies to this show.
        instantExit   = false
        this.text = text
        // A null argument keeps whatever icon is current, which may be one set by an earlier show
        // rather than defaultIcon.
        if (iconRes != null) this.iconRes = iconRes
        showCount++
        visible = true
    }

    /** Take the card off screen. */
    fun dismiss() {
        visible = false
    }

    /**
     * Take the card off screen and flag [instantExit].
     */
    fun hide() {
        // Written before visible, so the flag is already set when visible turns false.
        instantExit = true
        visible = false
    }
}
