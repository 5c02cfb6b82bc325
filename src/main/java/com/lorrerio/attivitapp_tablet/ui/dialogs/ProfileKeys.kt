/*
 * Key sets: LETTERS for names, EMAIL for addresses, and DOMAINS shown right after '@'.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

internal enum class ProfileKeys {
    LETTERS,
    EMAIL,
    DOMAINS,
}
