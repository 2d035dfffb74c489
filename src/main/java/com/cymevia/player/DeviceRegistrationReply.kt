/*
 * Checks device registration replies: completeStatus needs a known status plus a well-formed mac,
 * device key and restore key, and optionalSetupFailure decides which HTTP errors count as optional
 * setup failures.
 */
package com.cymevia.player

import org.json.JSONObject

internal object DeviceRegistrationReply {
    /**
     * A missing key reads as an empty string and fails its pattern, and any parse exception gives
     * false.
     */
    fun completeStatus(body: String): Boolean = runCatching {
        val json = JSONObject(body)
        setOf("active", "trial", "expired", "blocked", "inactive", "disabled")
            .contains(json.optString("status")) &&
            json.optString("mac").matches(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}")) &&
            json.optString("device_key").matches(Regex("[0-9]{6}")) &&
            json.optString("restore_key")
                .matches(Regex("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}"))
    }.getOrDefault(false)

    fun optionalSetupFailure(http: Int, body: String): Boolean {
        if (http !in setOf(400, 409, 500, 503)) return false
        // 500 and 503 qualify whatever the body says, while 400 and 409 need a listed error; an
        // unparsable body reads as empty.
        if (http == 500 || http == 503) return true
        val error = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
        return error in setOf(
            "TRANSFER_UNAVAILABLE",
            "RECOVERY_BINDING_CONFLICT",
            "Device service temporarily unavailable",
            "Service unavailable",
            "Registration temporarily unavailable"
        )
    }
}
