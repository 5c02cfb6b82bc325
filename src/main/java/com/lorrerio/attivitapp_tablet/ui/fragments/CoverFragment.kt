/*
 * Declares ARG_COVER, a string key private to this file.
 */
package com.lorrerio.attivitapp_tablet.ui.fragments

private const val ARG_COVER = "param1"
