/*
 * Follow-up asked of the caller after a key press; NEXT_FIELD comes from the done key.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

internal enum class ProfileKeyAction { NONE, NEXT_FIELD }
