/*
 * Each read of nextDelay doubles the delay from the starting value up to the cap, and a new
 * instance starts again from the starting value.
 */
package com.lorrerio.restlibrary.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class CustomBackOffTest {

    @Test
    fun delaysDoubleUpToTheCapAndANewInstanceStartsOver() {
        val backOff = CustomBackOff(1000, 5000)
        assertEquals(listOf(1000, 2000, 4000, 5000, 5000), List(5) { backOff.nextDelay })
        assertEquals(1000, CustomBackOff(1000, 5000).nextDelay)
    }
}
