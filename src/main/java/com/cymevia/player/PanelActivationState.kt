/*
 * Holds a panel activation record and derives from it the expiry time, the status to show and the
 * days left.
 */
package com.cymevia.player

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class PanelActivationState(
    val status: String = "unknown",
    val expires: String = "",
    val error: String = "",
    val checkedAt: Long = 0L,
    val activatedAt: String = "",
) {
    fun expiryMillis(): Long? {
        if (expires.isBlank()) return null
        return runCatching {
            // A timestamp with a fraction needs exactly milliseconds; strict UTC parsing turns any
            // other shape into null.
            val format = if ('.' in expires) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'"
            SimpleDateFormat(format, Locale.US).run {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
                parse(expires)?.time
            }
        }.getOrNull()
    }

    /**
     * Blocked, disabled and inactive take priority over expiry; any other status becomes "expired"
     * once expiry is at or before now.
     */
    fun effectiveStatus(now: Long) = when (status) {
        "blocked", "disabled", "inactive" -> status
        else -> if (expiryMillis()?.let { it <= now } == true) "expired" else status
    }

    // Remaining whole days, rounded up.
    fun daysLeft(now: Long): Long? = expiryMillis()?.let {
        ((it - now).coerceAtLeast(0L) + 86_399_999L) / 86_400_000L
    }
}
