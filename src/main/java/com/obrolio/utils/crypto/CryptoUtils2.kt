/*
 * Provides random bytes, PBKDF2 key derivation and SHA-1 hex hashing. deriveKey first rearranges
 * the password bytes through toPbePassword into 64 characters. It then runs PBKDF2WithHmacSHA256
 * with 5000 iterations and a 256-bit output, and wraps the result as an AES key.
 */
package com.obrolio.utils.crypto

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.util.Formatter
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils2 {

    fun randomBytes(length: Int): ByteArray {
        val bytes = ByteArray(length)
        // Creates a new SecureRandom on each call.
        SecureRandom().nextBytes(bytes)
        return bytes
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun deriveKey(password: String, salt: ByteArray): SecretKey {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val pbeKey = factory.generateSecret(PBEKeySpec(toPbePassword(password.toByteArray()),
                salt, 5000, 256))
        val encoded = pbeKey.encoded
        return SecretKeySpec(encoded, "AES")
    }

    /**
     * Builds 64 bytes. Positions 0, 1, 19–22, 30 and 31 copy the byte two or four places ahead,
     * depending on the parity of the byte there. Every other position takes the next unused
     * password byte in order.
     */
    private fun toPbePassword(password: ByteArray): CharArray? {
        try {
            val p = ByteArray(64)

            var x = 0
            for (i in p.indices) {

                if (i == 0 || i == 1 || i == 30 || i == 31 || i == 19 || i == 20 || i == 21 || i == 22) {
                    // A negative odd byte gives -1 here, not 1, so it still takes the i + 4
                    // branch.
                    if (password[i] % 2 == 0) {
                        p[i] = password[i + 2]
                    } else {
                        p[i] = password[i + 4]
                    }
                } else {
                    p[i] = password[x]
                    // x ends at 56, so the password needs at least 56 bytes. Shorter input throws
                    // inside the try, and the method returns null.
                    x++
                }

            }

            // The bytes are decoded with the platform default charset.
            return String(p).toCharArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun sha1Hex(rawString: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-1")
            md.reset()
            val buffer = rawString.toByteArray(charset("UTF-8"))
            md.update(buffer)
            val digest = md.digest()
            return toHex(digest)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Returns an empty string if SHA-1 or UTF-8 is unavailable.
        return ""
    }

    private fun toHex(result: ByteArray): String {
        val formatter = Formatter()
        for (b in result) {
            // Formatter treats a Byte as unsigned for %x, so -1 prints as "ff". A 20-byte SHA-1
            // digest gives 40 hex characters.
            formatter.format("%02x", b)
        }

        val hex = formatter.toString()
        formatter.close()
        return hex
    }

}
