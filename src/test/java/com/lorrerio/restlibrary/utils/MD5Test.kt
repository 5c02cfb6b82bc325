/*
 * Checks MD5.checkMD5 against a written file. The expected checksum matches in either letter case,
 * a different one fails, and a missing file gives false instead of throwing.
 */
package com.lorrerio.restlibrary.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MD5Test {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aDownloadIsCheckedAgainstTheServersChecksum() {
        val file = folder.newFile("AttivitAppTablet.apk").apply { writeText("hello") }
        assertTrue(MD5.checkMD5("5d41402abc4b2a76b9719d911017c592", file))
        // Upper-case hex is accepted too, so the comparison ignores case.
        assertTrue(MD5.checkMD5("5D41402ABC4B2A76B9719D911017C592", file))
        assertFalse(MD5.checkMD5("00000000000000000000000000000000", file))
        assertFalse(MD5.checkMD5("5d41402abc4b2a76b9719d911017c592", File(folder.root, "missing.apk")))
    }
}
