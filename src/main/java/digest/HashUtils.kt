/*
 * Hex-encoded MD5 digests of strings. Each byte, negative ones included, prints as two digits.
 */
package digest

import java.security.MessageDigest

object HashUtils {
    /** The MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits. */
    @JvmStatic
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
