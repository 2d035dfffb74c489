/*
 * Fetches HTTP text and turns JSON responses into app models: source account expiry, city search
 * results and current weather. homeGet returns a body string, and each parser takes such a string
 * on its own, with no shared state. The expiry and city parsers mostly fall back to "unknown" or
 * drop entries on missing fields, while the weather parser throws.
 */
package com.cymevia.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * A non-2xx status or a body larger than limit makes check throw IllegalStateException, and the
 * connection is disconnected in finally either way.
 */
fun homeGet(url: String, limit: Int = 2_000_000): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 6_000; connection.readTimeout = 8_000
    connection.setRequestProperty("User-Agent", "WORLD4KPlayer/5.0 https://player.example")
    try {
        // Reading limit + 1 bytes detects overflow: with limit 10, an 11-byte body returns 11
        // bytes and fails the size check.
        check(connection.responseCode in 200..299); return connection.inputStream.use { val bytes = it.readNBytesCompat(limit + 1); check(bytes.size <= limit); String(bytes) }
    } finally { connection.disconnect() }
}
// Reads at most limit bytes, stopping early at end of stream.
private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    // Each read asks only for the remaining room, so the result never exceeds limit even though
    // the buffer holds 8192.
    val out = ByteArrayOutputStream(); val b = ByteArray(8192); while (out.size() < limit) { val n = read(b, 0, minOf(b.size, limit - out.size())); if (n < 0) break; out.write(b, 0, n) }; return out.toByteArray()
}
/**
 * Maps user_info to "expired", "unlimited", "date" (carrying the raw exp_date number) or "unknown"
 * for anything not clearly valid.
 */
fun parseSourceExpiry(raw: String, source: SavedSource): SourceExpiry {
    val user = JSONObject(raw).optJSONObject("user_info") ?: return SourceExpiry(source.id, source.name, "unknown")
    // optInt gives 0 when auth is absent, so a missing flag counts as not authenticated.
    if (user.optInt("auth") != 1) return SourceExpiry(source.id, source.name, "unknown")
    if (user.optString("status").equals("Expired", true)) return SourceExpiry(source.id, source.name, "expired")
    if (!user.optString("status").equals("Active", true)) return SourceExpiry(source.id, source.name, "unknown")
    if (!user.has("exp_date")) return SourceExpiry(source.id, source.name, "unknown")
    // A JSON null, empty, "0" or "null" value means no expiry, while an absent key stays
    // "unknown".
    if (user.isNull("exp_date") || user.optString("exp_date").lowercase() in listOf("", "0", "null")) return SourceExpiry(source.id, source.name, "unlimited")
    // Non-numeric or non-positive values, such as "-5", fall back to "unknown".
    return user.optString("exp_date").toLongOrNull()?.takeIf { it > 0 }?.let { SourceExpiry(source.id, source.name, "date", it) } ?: SourceExpiry(source.id, source.name, "unknown")
}
fun parseCities(raw: String): List<WeatherCity> {
    val features = JSONObject(raw).optJSONArray("features") ?: return emptyList()
    return (0 until features.length()).mapNotNull { i ->
        val f = features.optJSONObject(i) ?: return@mapNotNull null; val p = f.optJSONObject("properties") ?: return@mapNotNull null; val g = f.optJSONObject("geometry") ?: return@mapNotNull null; val c = g.optJSONArray("coordinates") ?: return@mapNotNull null
        // GeoJSON orders coordinates as longitude then latitude; a missing value becomes NaN and
        // fails the range checks.
        val lat = c.optDouble(1, Double.NaN); val lon = c.optDouble(0, Double.NaN); val name = p.optString("name"); val country = p.optString("country")
        // The label drops blank parts and repeats, so name "Monaco" with country "Monaco" gives
        // just "Monaco".
        if (name.isBlank() || lat !in -90.0..90.0 || lon !in -180.0..180.0) null else WeatherCity(listOf(name, p.optString("state"), country).filter { it.isNotBlank() }.distinct().joinToString(", "), lat, lon)
    }
}
/**
 * Only the first timeseries step is used; any missing required key throws JSONException.
 */
fun parseHomeWeather(raw: String): HomeWeather {
    val step = JSONObject(raw).getJSONObject("properties").getJSONArray("timeseries").getJSONObject(0)
    val data = step.getJSONObject("data")
    val temp = data.getJSONObject("instant").getJSONObject("details").getDouble("air_temperature")
    require(temp in -100.0..70.0)
    // The six-hour symbol is used only when the one-hour block or its summary is absent; a summary
    // lacking symbol_code yields "".
    val code = data.optJSONObject("next_1_hours")?.optJSONObject("summary")?.optString("symbol_code")
        ?: data.optJSONObject("next_6_hours")?.optJSONObject("summary")?.optString("symbol_code").orEmpty()
    // Strict UTC parsing rejects other time formats; the result is epoch seconds.
    val at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(step.getString("time"))!!.time / 1_000
    return HomeWeather(temp, code, at)
}
