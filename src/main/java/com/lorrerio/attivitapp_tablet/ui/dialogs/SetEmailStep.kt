/*
 * Lists three set-email steps, with ordinals INTRO 0, NO_BENEFITS 1, INSERT 2.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class SetEmailStep { INTRO, NO_BENEFITS, INSERT }
