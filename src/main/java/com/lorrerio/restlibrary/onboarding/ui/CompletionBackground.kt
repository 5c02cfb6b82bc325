/*
 * The background of the onboarding completion step: the URL of the current shop's first cover
 * image, or null when the shop has none (the step then keeps its plain background).
 */
package com.lorrerio.restlibrary.onboarding.ui

data class CompletionBackground(val coverUrl: String?)
