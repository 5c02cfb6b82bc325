/*
 * Tells the paired device that the tablet received the customer it sent (a just-registered one).
 */
package com.lorrerio.restlibrary.model

data class UserReceived(val user_received: Boolean = true)
