/*
 * Turns strings into Base64 ciphertext and back with one shared key and IV. The salt, IV and key
 * are lazy, so the PBKDF2 derivation runs once, on first use, and later calls reuse it. decrypt
 * reverses only output made under this same key and IV. A new Cipher is created on every call, so
 * the object holds no cipher state between calls.
 */
package com.obrolio.utils.crypto

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encryption of stored values that ApplicationNameCodec hands off to from API 26 on. Unlike the
 * codec's own path it is deterministic: the same text always gives the same output, so encrypted
 * columns can be matched in SQL (user names, passwords, application names). The result is Base64
 * of AES/CBC ciphertext under a PBKDF2 key; salt and IV are fixed.
 */
object CryptoUtils {

    private const val ALGORITHM = "AES/CBC/PKCS5Padding"
    private const val CHARSET = "UTF-8"

    /**
     * The salt is the UTF-8 bytes of the text CryptoUtils2.sha1Hex returns, not raw digest bytes.
     */
    private val salt: ByteArray by lazy { CryptoUtils2.sha1Hex("<encryption-password>").toByteArray(charset(CHARSET)) }

    /**
     * The first 16 bytes of the salt, the one-block length that CBC needs as its IV.
     */
    private val iv: ByteArray by lazy { salt.copyOf(16) }

    private val key: SecretKey by lazy {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 5000 PBKDF2 iterations yield 256 bits, so the cipher runs AES-256.
        SecretKeySpec(factory.generateSecret(PBEKeySpec("<encryption-password>".toCharArray(), salt, 5000, 256)).encoded, "AES")
    }

    /**
     * Returns null for null input.
     */
    fun encrypt(text: String?): String? {
        if (text == null) {
            return null
        }
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val cipherText = cipher.doFinal(text.toByteArray(charset(CHARSET)))
        // Base64 output is ASCII, so reading it as UTF-8 reproduces it exactly.
        return String(org.apache.commons.codec.binary.Base64.encodeBase64(cipherText), charset(CHARSET))
    }

    /**
     * Returns null for null or empty input, and for input that is not a value encrypt made.
     */
    fun decrypt(text: String?): String? {
        if (text == null || text == "") {
            return null
        }
        try {
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            // Ciphertext whose length is not a block multiple, or whose padding does not check
            // out, makes doFinal throw. The catch below turns that into null.
            val plainTextBytes = cipher.doFinal(org.apache.commons.codec.binary.Base64.decodeBase64(text.toByteArray(charset(CHARSET))))
            return String(plainTextBytes, charset(CHARSET))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
