/*
 * Produces the ReceiptPost sent for a standalone checkin; it reads only the given user and shop
 * plus a date, and holds no state of its own.
 */
package com.lorrerio.attivitapp_tablet.communications

import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.utils.ReceiptCoins

import java.util.Date

/**
 * Builds the receipt of a standalone checkin.
 */
object StandaloneCheckin {

    /**
     * Builds the checkin receipt: amount = the shop's standalone checkin value, pass from the user's
     * pass object. The coins are applied through the shared [ReceiptCoins] rule.
     */
    fun receipt(
        user: CurrentUser,
        shop: CurrentShop,
        now: Date = Date()
    ): ReceiptPost {
        val value = shop.standaloneCheckinEuro
        val post = ReceiptPost(
            user.getId(),
            value,
            user.pass,
            user.pass_object?.pass_content,
            user.isFrom_qr_code,
            false, false, false,
            user.isFrom_numpad
        )
        // Coins are computed from the same value and the passed now, so a caller can pin the date
        // for a repeatable result; the default now is taken on each call.
        ReceiptCoins.forShop(value, shop, user, now = now).applyTo(post)
        return post
    }
}
