/*
 * Exponential backoff for retries: the first delay is the initial one, each next one doubles, up
 * to the maximum, where it stays. A new instance starts over.
 */
package com.lorrerio.restlibrary.utils

class CustomBackOff(private val initialDelayMs: Int, private val maxDelayMs: Int) {

    private var current = initialDelayMs

    /** The delay in ms to wait before the next retry: 1000, 2000, 4000, 5000, 5000... for (1000, 5000). */
    val nextDelay: Int
        @Synchronized get() {
            val delay = current
            current = minOf(current.toLong() * 2, maxDelayMs.toLong()).toInt()
            return minOf(delay, maxDelayMs)
        }
}
