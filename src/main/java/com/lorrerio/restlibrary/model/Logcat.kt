/*
 * The device's recent log, published on the shop channel as the answer to the "logcat" command.
 */
package com.lorrerio.restlibrary.model

data class Logcat(val logcat: String)
