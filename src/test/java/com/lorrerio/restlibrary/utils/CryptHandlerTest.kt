/*
 * Checks that CryptHandler.encrypt output can be read by AES-GCM keyed with the SHA-256 of the key
 * set in a system property. It also checks that each call gives a different result and that a
 * wrong key fails authentication.
 */
package com.lorrerio.restlibrary.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CryptHandlerTest {

    @After
    fun clearKey() {
        // The key property is global to the JVM, so clearing it keeps it out of later tests.
        System.clearProperty("attivitapp.crypt_key")
    }

    /** What the phone app does: AES-GCM with the SHA-256 of the shared setting, IV first. */
    private fun decrypt(payload: String, setting: String): String {
        val bytes = Base64.getUrlDecoder().decode(payload)
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(setting.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV, and doFinal checks the 128-bit tag over the bytes after
        // them.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    @Test
    fun thePrizeQrPayloadRoundTripsWithTheSharedKeyAndFitsAUrl() {
        System.setProperty("attivitapp.crypt_key", "shop-phone-secret")
        val text = "1734490000000" + "shop42" + "dev7"
        val first = CryptHandler.encrypt(text)
        val second = CryptHandler.encrypt(text)

        assertEquals(text, decrypt(first, "shop-phone-secret"))
        // AES-GCM is deterministic for a given key, IV and text, so different outputs for the same
        // text show that each call uses a new IV.
        assertNotEquals(first, second)
        // The payload is URL-safe Base64 without padding characters, so it fits a URL as it is.
        assertTrue(first, first.matches(Regex("[A-Za-z0-9_-]+")))
    }

    @Test(expected = AEADBadTagException::class)
    fun anotherKeyCannotReadIt() {
        System.setProperty("attivitapp.crypt_key", "shop-phone-secret")
        decrypt(CryptHandler.encrypt("payload"), "another")
    }
}
