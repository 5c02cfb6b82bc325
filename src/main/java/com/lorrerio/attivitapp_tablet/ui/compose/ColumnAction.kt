/*
 * Enumerates three column actions: SAME, INSERT and DELETE.
 */
package com.lorrerio.attivitapp_tablet.ui.compose

internal enum class ColumnAction { SAME, INSERT, DELETE }
