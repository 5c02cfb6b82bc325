/*
 * Tracks the wizard's position as an index into a step list that is fixed at construction. Callers
 * move with goTo or next and read step, which changes only when current does.
 */
package com.lorrerio.attivitapp_tablet.ui

/**
 * The sign-up wizard's current position: an ordered list of steps and an index.
 *
 * The list is built from where the flow started: from the phone it skips
 * [SignUpStep.CHOOSE], and [SignUpStep.BIRTHDAY] is added only when asked for.
 */
class SignUpFlow(
    birthdayStep: Boolean,
    fromPhone: Boolean,
) {
    val steps: List<SignUpStep> = buildList {
        if (!fromPhone) add(SignUpStep.CHOOSE)
        add(SignUpStep.NAME)
        if (birthdayStep) add(SignUpStep.BIRTHDAY)
        add(SignUpStep.RESULT)
    }

    val step: SignUpStep get() = steps[current]
    /**
     * Starts at 0, so the first step is CHOOSE, or NAME when the flow started from the phone.
     */
    var current = 0
        private set

    val isLast: Boolean get() = current == steps.lastIndex

    /**
     * Moves to [index] (clamped to the list).
     *
     * @return whether the position actually changed.
     */
    fun goTo(index: Int): Boolean {
        // From the phone without a birthday, steps are NAME and RESULT: goTo(5) lands on 1,
        // goTo(-3) on 0.
        val clamped = index.coerceIn(0, steps.lastIndex)
        if (clamped == current) return false
        current = clamped
        return true
    }

    /**
     * Moves to the next step. Does nothing if it is already at the last one.
     */
    fun next(): Boolean {
        if (isLast) return false
        return goTo(current + 1)
    }
}
