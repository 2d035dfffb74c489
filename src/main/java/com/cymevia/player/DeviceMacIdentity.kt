/*
 * Turns an installation ID into a stable MAC-style identifier made from the first six bytes of a
 * SHA-256 hash.
 */
package com.cymevia.player

import java.security.MessageDigest

object DeviceMacIdentity {
    /** Derives a locally administered virtual MAC from this installation's ID. */
    fun virtualMac(installationId: String): String {
        require(installationId.isNotBlank()) { "Installation ID must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "SAMPLE-APP-MAC-V1:$installationId".toByteArray(Charsets.UTF_8)
        ).copyOfRange(0, 6)
        // Clears the multicast bit and sets the locally administered bit of the first byte.
        digest[0] = ((digest[0].toInt() and 0xFC) or 0x02).toByte()
        return digest.joinToString(":") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
    }
}
