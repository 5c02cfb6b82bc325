/*
 * Treats network names as equal when they match ignoring case after trimming and removing a
 * trailing band tag, so "Cafe_5G" and "cafe 2.4GHz" match. Two nulls match, and a name that is
 * only a tag is kept whole.
 */
package com.lorrerio.restlibrary.events

object NetworkNames {

    private val BAND_SUFFIX = Regex("[\\s_.\\-]*(2[.,]?4|5)\\s*g(hz)?$", RegexOption.IGNORE_CASE)

    fun sameNetwork(a: String?, b: String?): Boolean {
        if (a == null || b == null) return a == b
        if (a == b) return true
        return baseName(a).equals(baseName(b), ignoreCase = true)
    }

    private fun baseName(name: String): String {
        val trimmed = name.trim()
        val base = BAND_SUFFIX.replace(trimmed, "")
        return base.ifEmpty { trimmed }
    }
}
