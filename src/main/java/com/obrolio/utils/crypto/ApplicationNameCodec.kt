/*
 * Encrypts and decrypts strings as Base64 text. From API O onward both calls hand off to
 * CryptoUtils. Below O, each value gets a fresh random salt and IV, an AES key derived from the
 * salt by CryptoUtils2.deriveKey, and AES-GCM. The stored layout is iv(12) | salt(16) | ciphertext
 * with tag, and decrypt splits it back in that same order.
 */
package com.obrolio.utils.crypto

import android.os.Build
import com.obrolio.utils.AppLauncher
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

object ApplicationNameCodec {

    private const val ALGORITHM = "AES/GCM/NoPadding"
    private const val TAG_LENGTH_BITS = 128
    private const val IV_LENGTH = 12
    private const val SALT_LENGTH = 16

    private const val CHARSET = "UTF-8"

    /**
     * A null input returns null only on the pre-O path. On O and above, null goes to CryptoUtils
     * unchanged.
     */
    fun encrypt(text: String?): String? {
        if (AppLauncher.isApiAtLeast(Build.VERSION_CODES.O)) {
            return CryptoUtils.encrypt(text)
        }
        if (text == null) {
            return null
        }

        val salt = CryptoUtils2.randomBytes(SALT_LENGTH)
        val iv = CryptoUtils2.randomBytes(IV_LENGTH)
        // The key is derived again on each call from that call's salt, so encrypting the same text
        // twice gives different output.
        val key = CryptoUtils2.deriveKey("<encryption-password>", salt)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(
                Cipher.ENCRYPT_MODE,
                key,
                GCMParameterSpec(TAG_LENGTH_BITS, iv))

        val plaintext = text.toByteArray(charset(CHARSET))
        val cipherText =
                cipher.doFinal(plaintext)

        // For a 5-byte plaintext, GCM gives 5 + 16 tag bytes = 21, so the buffer is 12 + 16 + 21 =
        // 49 bytes, which Base64 turns into 68 characters.
        val ivAndCipherTextAndIteration =
                ByteBuffer
                        .allocate(iv.size + salt.size + cipherText.size)
                        .put(iv)
                        .put(salt)
                        .put(cipherText)
                        .array()

        val s = org.apache.commons.codec.binary.Base64.encodeBase64(ivAndCipherTextAndIteration)

        return String(s, charset(CHARSET))
    }

    /**
     * Null and empty input return null before the API check, so CryptoUtils never sees an empty
     * string here.
     */
    fun decrypt(text: String?): String? {
        if (text == null || text == "") {
            return null
        }
        if (AppLauncher.isApiAtLeast(Build.VERSION_CODES.O)) {
            return CryptoUtils.decrypt(text)
        }
        try {
            val s = org.apache.commons.codec.binary.Base64.decodeBase64(
                    text.toByteArray(charset(CHARSET)))

            val nonce = ByteBuffer.wrap(s)

            // the first bytes will be init vector
            val iv = ByteArray(IV_LENGTH)
            nonce.get(iv)

            // second -> salt
            val salt = ByteArray(SALT_LENGTH)
            // Input shorter than 28 bytes makes ByteBuffer.get throw, and the catch below turns
            // that into null.
            nonce.get(salt)

            // rest -> cipherText
            val cipherText = ByteArray(nonce.remaining())
            nonce.get(cipherText)

            val key = CryptoUtils2.deriveKey("<encryption-password>", salt)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(TAG_LENGTH_BITS, iv))

            // doFinal checks the GCM tag, so a wrong salt, IV or changed ciphertext throws and the
            // method returns null.
            val plainTextBytes = cipher.doFinal(cipherText)

            return String(plainTextBytes, charset(CHARSET))

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

}
