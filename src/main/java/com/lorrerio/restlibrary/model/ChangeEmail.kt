/*
 * Data class pairing a private nullable email with a public nullable user_id.
 */
package com.lorrerio.restlibrary.model

data class ChangeEmail(private val email: String?, val user_id: String?)
