/*
 * Data class wrapping a single private, nullable birthday string.
 */
package com.lorrerio.restlibrary.model

data class ChangeBirthday(private val birthday: String?)
