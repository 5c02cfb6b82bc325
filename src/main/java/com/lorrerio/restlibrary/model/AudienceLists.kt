/*
 * Decides whether a member qualifies for an entity's audience by checking whether their list ids
 * share at least one value.
 */
package com.lorrerio.restlibrary.model

/**
 * Audience-list intersection check.
 *
 * Entity list ids **null or empty** mean **no restriction** — any member may match.
 * Otherwise at least one id must intersect [memberListIds]; a member without list ids never matches.
 */
object AudienceLists {

    @JvmStatic
    fun isEligible(entityListIds: List<String>?, memberListIds: List<String>?): Boolean {
        if (entityListIds.isNullOrEmpty()) return true
        if (memberListIds.isNullOrEmpty()) return false
        // Example: entity [a, b] and member [b, c] share b, so the result is true, while member
        // [c] gives false.
        return entityListIds.any { it in memberListIds }
    }
}
