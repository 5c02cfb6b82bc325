/*
 * Encrypts the payload of the prize screen's QR code for the customer's phone app with the JDK's
 * AES in GCM mode: a random 12-byte IV, then the ciphertext with its 16-byte tag, together in
 * URL-safe Base64 without padding, so the result can stand in a URL's query. The 256-bit key is
 * the SHA-256 of the Java system property "attivitapp.crypt_key", which the phone app shares.
 * With the property unset, a random key is made for this process: the codes still work as
 * one-off tokens, but nobody else can read them.
 */
package com.lorrerio.restlibrary.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptHandler {

    private const val KEY_PROPERTY = "attivitapp.crypt_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    private val processKey: SecretKey by lazy {
        KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()
    }

    /** The key: from the setting when present, else this process's random key. */
    private fun key(): SecretKey {
        val setting = System.getProperty(KEY_PROPERTY)
        if (setting.isNullOrEmpty()) {
            Logger.info("CryptHandler: $KEY_PROPERTY not set, using a key of this process only")
            return processKey
        }
        val bytes = MessageDigest.getInstance("SHA-256").digest(setting.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(bytes, "AES")
    }

    @JvmStatic
    fun encrypt(text: String): String {
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + sealed, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
