/*
 * Signup configuration read as a whole by welcomeCoins, which combines the enabled flag, the
 * allowed sources and the reward to decide whether a kiosk signup earns welcome coins.
 */
package com.lorrerio.restlibrary.model

import java.io.Serializable

data class SignupRuntime(
    val enabled: Boolean = false,
    val sources: List<String>? = null,
    val coins: Int? = null,
    val reward: SignupReward? = null,
    val assignment: String? = null,
) : Serializable {
    companion object{
        const val SOURCE_KIOSK = "kiosk"
    }

    /**
     * Returns null unless signup is enabled, the reward type is "coins" and sources lists "kiosk";
     * a null reward or null sources also give null.
     */
    fun welcomeCoins(): Int? {
        if (!enabled) return null
        if (reward?.type != "coins") return null
        if (sources?.contains(SOURCE_KIOSK) == true) {
            // The reward's own coins take priority over the top-level coins: reward.coins=null
            // with coins=50 gives 50, while a zero or negative result gives null.
            val coinsFromKiosk = reward?.coins ?: coins
            if (coinsFromKiosk != null && coinsFromKiosk > 0)  return coinsFromKiosk
        }

        return null
    }
}
