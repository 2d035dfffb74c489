/*
 * Parses ISO dates from the server into UTC epoch milliseconds and formats them as plain dates. It
 * also merges fresh activation status with the stored JSON, so the activation date is kept when an
 * update leaves it out.
 */
package com.cymevia.player

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal fun parseServerDateMillis(raw: String): Long? {
    val value = raw.trim()
    val patternDateOnly = value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
    val patternDateTime = value.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})"))
    if (!patternDateOnly && !patternDateTime) return null

    // SimpleDateFormat's SSS field reads milliseconds, so fractions are cut or padded to three
    // digits: .5 becomes .500 and .123456 becomes .123.
    val normalized = value.replace(Regex("\\.(\\d{1,9})")) {
        "." + it.groupValues[1].take(3).padEnd(3, '0')
    }

    val pattern = when {
        patternDateOnly -> "yyyy-MM-dd"
        normalized.contains('.') -> "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        else -> "yyyy-MM-dd'T'HH:mm:ssXXX"
    }
    val formatter = SimpleDateFormat(pattern, Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }
    val position = ParsePosition(0)
    val parsed = formatter.parse(normalized, position) ?: return null
    // Parsing is not lenient, so impossible values such as month 13 fail. The check on the end
    // position also rejects any text left over after the date.
    return if (position.index == normalized.length) parsed.time else null
}

internal fun formatAppActivationDate(raw: String): String? {
    val millis = parseServerDateMillis(raw) ?: return null
    return SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(millis))
}

internal fun activationStatusWithDates(value: JSONObject, previous: String): JSONObject {
    val oldJson = runCatching { JSONObject(previous) }.getOrDefault(JSONObject())
    // If the new value has the key, its value wins even when it is empty. Only a missing key falls
    // back to the old JSON, which counts as empty if it can't be parsed.
    val oldActivatedAt = if (value.has("activated_at")) {
        value.optString("activated_at")
    } else {
        oldJson.optString("activated_at")
    }

    // A JSON null comes back from optString as "null", so it is saved as an empty string.
    return JSONObject()
        .put("status", value.getString("status"))
        .put("expires", value.optString("expires").takeUnless { it == "null" }.orEmpty())
        .put("activated_at", oldActivatedAt.takeUnless { it == "null" }.orEmpty())
}
