package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

object ActivationTransfer {
    fun transfer(context: Context, restoreKey: String, sourceMac: String = ""): World4KDeviceApi.Result {
        // The 256 limit is checked before trimming, so surrounding whitespace counts toward it.
        if (restoreKey.isBlank() || restoreKey.length > 256) return World4KDeviceApi.Result(false, "Invalid Restore Key")
        return World4KDeviceApi.transfer(context, restoreKey.trim(), sourceMac.trim())
    }

    // Reuses the stored request id while the same restore key is retried
    internal fun requestId(prefs: SharedPreferences, restoreKey: String): String {
        // Only the SHA-256 hex of the key is stored, never the key itself.
        val hash = MessageDigest.getInstance("SHA-256").digest(restoreKey.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // If the hash matches but no id is stored, a fresh id is made.
        if (prefs.getString("transfer_key_hash", null) == hash) {
            prefs.getString("transfer_request_id", null)?.let { return it }
        }
        val requestId = UUID.randomUUID().toString()
        // commit() writes synchronously. check() throws if it fails, so an id is never returned
        // unsaved.
        check(prefs.edit().putString("transfer_key_hash", hash)
            .putString("transfer_request_id", requestId).commit())
        return requestId
    }

    /**
     * Order matters. Unavailable-service HTTP codes win over any server code, and specific codes
     * come before the generic 400 and 409 fallbacks.
     */
    internal fun error(http: Int, code: String): String = when {
        http in listOf(404, 405, 501, 503) -> "Transfer service is not available yet"
        code == "SOURCE_APP_UPDATE_REQUIRED" -> "Update the old device app before transferring"
        code == "APP_UPDATE_REQUIRED" -> "Update this app before transferring"
        code == "TARGET_HAS_SUBSCRIPTION" -> "This device already has a subscription"
        code == "CONTENT_CHANGED" -> "Refresh activation and try again"
        code == "INVALID_RESTORE_KEY" || http == 400 -> "Invalid Restore Key"
        code in listOf("RESTORE_KEY_USED", "TRANSFER_CONFLICT") || http == 409 ->
            "This Restore Key cannot be used for this transfer"
        http == 429 -> "Too many attempts. Try again later"
        http in listOf(401, 403) -> "Transfer was not authorized"
        else -> "Transfer failed. Please retry"
    }
}
