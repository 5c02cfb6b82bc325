/*
 * Works out how many coins a receipt earns from a shop's coins-per-euro rate, the shop's boosters
 * and an optional wallet multiplier. forShop drives the flow: it picks the boosters that apply,
 * adds the wallet multiplier to theirs, rounds the amount and hands the merged values to
 * calculate. The Result keeps two Extras. The merged one sets the coin totals, while the
 * booster-only one is what applyTo writes onto a ReceiptPost.
 */
package com.lorrerio.restlibrary.utils

import com.lorrerio.restlibrary.model.Booster
import com.lorrerio.restlibrary.model.CurrentShop
import com.lorrerio.restlibrary.model.CurrentUser
import com.lorrerio.restlibrary.model.ReceiptPost
import com.lorrerio.restlibrary.model.isActiveAt
import java.util.Date

/**
 * Receipt coin math: base coins from the amount, then the booster multiplier, then the
 * booster addition. [Result.total] is the base plus the bonus.
 */
object ReceiptCoins {

    /** Rounds the amount to one decimal place. */
    fun roundAmount(amount: Double): Double = Math.round(amount * 10.0) / 10.0

    /**
     * @param multiplier coin multiplier; null or 0.0 applies none
     * @param addition bonus coins; null or 0 applies none
     */
    fun calculate(amount: Double, coinsPerEuro: Int, multiplier: Double?, addition: Int?): Result {
        // Math.round on a Double gives a Long, so the later steps work in Long until Result
        // converts them; e.g. 10 coins per euro on 12.3 gives 123.
        val base = Math.round(coinsPerEuro * amount)
        // The multiplier scales the whole base rather than adding to it; e.g. base 123 with
        // multiplier 1.5 rounds 184.5 up to 185.
        val total = if (multiplier != null && multiplier != 0.0) Math.round(base * multiplier) else base
        // Continuing the example, an addition of 20 gives 205, so bonus is 205 - 123 = 82.
        val total2 = if (addition != null && addition != 0) total + addition else total
        // zero values are reported as null
        val extra = Extra(
            multiplier = multiplier?.takeIf { it != 0.0 },
            addition = addition?.takeIf { it != 0 },
            boosterIds = emptyList(),
        )
        return Result(
            amount = amount,
            base = base.toInt(),
            bonus = (total2 - base).toInt(),
            total = total2.toInt(),
            extra = extra,
        )
    }

    /**
     * Combined extra of the boosters that apply to [user] at [now]: multipliers are summed,
     * additions are summed, and the ids of the applied boosters are collected.
     */
    fun boostersExtra(boosters: List<Booster>, user: CurrentUser?, now: Date = Date()): Extra {
        // A booster counts only when it passes all three checks; when none pass, the result has a
        // null multiplier, a null addition and no ids.
        val eligible = boosters.filter { it.isAvailableFor(user) && it.isCheckedAt(now) && it.isActiveAt(now) }
        // Boosters without an addition add 0, so a sum of 0 reports null instead.
        val addition = eligible.sumOf { it.addition ?: 0 }
        return Extra(
            multiplier = sumMultipliers(eligible.map { it.multiplier }),
            addition = addition.takeIf { it != 0 },
            boosterIds = eligible.map { it._id },
        )
    }

    fun forShop(
        amount: Double,
        shop: CurrentShop,
        user: CurrentUser?,
        walletMultiplier: Double? = null,
        now: Date = Date(),
    ): Result {
        // A shop with null boosters is treated as having none.
        val shopBoosters = boostersExtra(shop.boosters.orEmpty(), user, now)
        // E.g. boosters summing to 0.5 plus a wallet 1.0 give 1.5; if both are null, or they
        // cancel to 0, the multiplier is null and none is applied.
        val merged = shopBoosters.withWalletMultiplier(walletMultiplier)
        // The merged extra sets the totals, but boostersExtra keeps the booster-only values so
        // that applyTo never sends the wallet multiplier.
        return calculate(
            roundAmount(amount),
            shop.coins_per_euro,
            merged.multiplier,
            merged.addition,
        ).copy(extra = merged, boostersExtra = shopBoosters)
    }

    /** Sum of the non-null multipliers, or null when that sum is 0. */
    private fun sumMultipliers(multipliers: List<Double?>): Double? =
        multipliers.filterNotNull().sum().takeIf { it != 0.0 }

    data class Result(
        val amount: Double,
        val base: Int,
        val bonus: Int,
        val total: Int,
        val extra: Extra,
        /** The boosters half of [extra] before the wallet multiplier merge; equal to [extra] when not given */
        val boostersExtra: Extra = extra,
    ) {
        /**
         * These shortcuts read the merged extra, wallet multiplier included.
         */
        val multiplier: Double? get() = extra.multiplier
        val addition: Int? get() = extra.addition
        val boosterIds: List<String> get() = extra.boosterIds

        /** Applies the booster-only half, not the wallet-merged one. */
        fun applyTo(post: ReceiptPost) =
            post.applyExtra(boostersExtra.multiplier, boostersExtra.addition, boostersExtra.boosterIds)
    }

    data class Extra(
        val multiplier: Double?,
        val addition: Int?,
        val boosterIds: List<String>,
    ) {
        /** The wallet multiplier is added to the other multipliers. */
        fun withWalletMultiplier(walletMultiplier: Double?): Extra = copy(
            multiplier = sumMultipliers(listOf(multiplier, walletMultiplier)),
        )

        companion object {
            // The empty extra: no multiplier, no addition and no booster ids.
            val NONE = Extra(null, null, emptyList())
        }
    }
}
