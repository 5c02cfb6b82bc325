/*
 * Serializable holder of automation settings whose welcome-coin count comes from the optional
 * signup section.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable

data class AutomationsRuntime(
    val signup: SignupRuntime? = null,
): Serializable {
    /**
     * Returns null when signup is missing.
     */
    fun welcomeCoins(): Int?{
        return this.signup?.welcomeCoins()
    }
}
