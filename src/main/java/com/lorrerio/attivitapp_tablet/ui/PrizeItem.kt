/*
 * Wraps a Product as a prize or campaign, or a Right as a reward, under one sealed type with a
 * string key.
 */
package com.lorrerio.attivitapp_tablet.ui

import com.lorrerio.restlibrary.model.Product
import com.lorrerio.restlibrary.model.Right

/**
 * Voce della carta premi spendibile.
 *
 * `key` è prefissata per tipo di voce, così id di [Product] e di [Right]
 * non producono chiavi uguali.
 */
sealed class PrizeItem {
    abstract val key: String

    class Prize(val product: Product) : PrizeItem() {
        override val key get() = "prize:${product.id}"
    }

    /**
     * Holds a Product just as Prize does, so product id 7 yields "campaign:7" here but "prize:7"
     * there.
     */
    class Campaign(val product: Product) : PrizeItem() {
        override val key get() = "campaign:${product.id}"
    }

    class Reward(val right: Right) : PrizeItem() {
        override val key get() = "reward:${right.id}"
    }
}
