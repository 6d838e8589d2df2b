/*
 * Computes six-digit TOTP codes from a base32 secret and the current Unix time, and reports how
 * long the current code stays valid; the secret is decoded to raw key bytes before the HMAC runs.
 */
package com.cybevex.nvrblinkmobile.data

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** RFC 6238 time-based one-time codes: HMAC-SHA1, 30-second steps, 6 digits, base32 secrets. */
object TotpGenerator {
    private const val StepSeconds = 30L
    private const val Base32Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    private fun now(): Long = System.currentTimeMillis() / 1000L

    fun computeCode(secret: String, timeSeconds: Long = now()): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(decodeBase32(secret), "HmacSHA1"))
        // The counter is the number of whole 30-second steps, written as an 8-byte big-endian
        // long; times 0 to 29 give 0, and 59 gives 1.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeSeconds / StepSeconds).array())
        // Dynamic truncation (RFC 4226, section 5.3).
        val offset = hash.last().toInt() and 0x0F
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7FFFFFFF
        // Keeps the low six decimal digits and left-pads with zeros, so a remainder of 4821
        // becomes "004821".
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    /**
     * At 65 seconds, 65 % 30 = 5 leaves 25; on a step boundary such as 60 the result is 30, so it
     * runs from 1 to 30.
     */
    fun secondsRemainingInWindow(timeSeconds: Long = now()): Int =
        (StepSeconds - timeSeconds % StepSeconds).toInt()

    /** Decodes RFC 4648 base32, ignoring case, spaces and `=` padding. */
    private fun decodeBase32(secret: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (char in secret.uppercase()) {
            if (char == '=' || char == ' ') continue
            val value = Base32Alphabet.indexOf(char)
            require(value >= 0) { "Invalid base32 character: $char" }
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
