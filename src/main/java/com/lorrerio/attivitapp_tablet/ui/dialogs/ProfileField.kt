/*
 * Profile text fields, edited in order NAME, LAST_NAME, then EMAIL when editable.
 */
package com.lorrerio.attivitapp_tablet.ui.dialogs

enum class ProfileField { NAME, LAST_NAME, EMAIL }
