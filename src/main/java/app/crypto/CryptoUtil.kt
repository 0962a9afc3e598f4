/*
 * Turns text into one self-contained Base64 line and back: encrypt draws the IV, cipher keys AES
 * from the secret for either direction, and decrypt splits the IV off again before opening the
 * rest.
 */
package app.crypto

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM over UTF-8 text, keyed by the SHA-256 of the secret. The output is one Base64 line
 * holding the random 12-byte IV followed by the cipher text and its tag.
 */
class CryptoUtil(context: Context) {

    private fun cipher(mode: Int, secret: String?, iv: ByteArray): Cipher {
        // Null and empty secrets hash alike; SHA-256 gives 32 bytes, so the key is AES-256.
        val key = MessageDigest.getInstance("SHA-256").digest(secret.orEmpty().toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return cipher
    }

    fun encrypt(secret: String?, plain: String?): String? {
        if (plain == null) {
            return null
        }
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)
        val sealed = cipher(Cipher.ENCRYPT_MODE, secret, iv).doFinal(plain.toByteArray(Charsets.UTF_8))
        // Worked: 3 bytes of text give 12 + 3 + 16 tag bytes = 31 bytes, or 44 Base64 characters;
        // a new IV on every call makes repeated texts encrypt differently.
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /**
     * Null for null or blank text, a wrong secret or damaged text.
     */
    fun decrypt(secret: String?, text: String?): String? {
        if (text.isNullOrBlank()) {
            return null
        }
        return try {
            val bytes = Base64.decode(text, Base64.NO_WRAP)
            // Fewer than 12 decoded bytes give a negative length and throw, and a wrong secret
            // fails the GCM tag check; the catch below turns both into null.
            val plain = cipher(Cipher.DECRYPT_MODE, secret, bytes.copyOf(12)).doFinal(bytes, 12, bytes.size - 12)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
