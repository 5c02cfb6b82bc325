/*
 * Tells the paired device that the tablet lost its power supply (true) or got it back (false).
 */
package com.lorrerio.restlibrary.model

data class PowerError(val power_error: Boolean)
