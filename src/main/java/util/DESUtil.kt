/*
 * Encrypts strings with DES and returns Base64 text with no line breaks. Any failure comes back as
 * an empty string rather than an exception.
 */
package util

import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text under the first 8 bytes of the key, as Base64.
 */
object DESUtil {

    /**
     * Returns "" when the text or key is missing or the key is shorter than 8 bytes.
     */
    @JvmStatic
    fun encrypt(data: String?, key: String?): String {
        if (data == null || key == null) {
            return ""
        }
        return try {
            // DESKeySpec takes the first 8 key bytes and throws InvalidKeyException, a
            // GeneralSecurityException, when there are fewer. Text and key are encoded as UTF-8.
            val secretKey = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(key.toByteArray()))
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // PKCS5 always adds padding. 5 bytes of text become one 8-byte block, or 12 Base64
            // characters, while exactly 8 bytes become 16 bytes, or 24 characters.
            Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
        } catch (e: GeneralSecurityException) {
            ""
        }
    }
}
