/*
 * Keeps a chosen city, a temperature-unit flag and one cached forecast in a private
 * SharedPreferences file. It searches cities and downloads forecasts through the injected fetch
 * function, running that network work on the IO dispatcher. weather() reads the cached forecast
 * first and calls fetch only when the cache does not match.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeWeatherRepository(
    context: Context,
    private val fetch: (String) -> String = ::homeGet,
) {
    private val prefs = context.getSharedPreferences("home_weather", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is saved, because the empty default string fails to parse as JSON,
     * and also when any field is missing.
     */
    fun city(): WeatherCity? = runCatching {
        val value = prefs.getString("city", "").orEmpty()
        val json = JSONObject(value)
        WeatherCity(json.getString("name"), json.getDouble("lat"), json.getDouble("lon"))
    }.getOrNull()

    fun saveCity(city: WeatherCity) { prefs.edit().putString("city", city.json()).apply() }
    /**
     * Defaults to true when no unit has been saved.
     */
    fun fahrenheit(): Boolean = prefs.getBoolean("fahrenheit", true)
    fun saveUnit(f: Boolean) { prefs.edit().putBoolean("fahrenheit", f).apply() }

    suspend fun cities(query: String): List<WeatherCity> = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        parseCities(fetch("https://photon.komoot.io/api/?q=$encoded&limit=5"))
    }

    suspend fun weather(city: WeatherCity): HomeWeather = withContext(Dispatchers.IO) {
        // The cache key uses the full double values, so a cached forecast is reused only for
        // exactly the same coordinates, while the URL rounds them to four decimals.
        val key = "${city.lat.toString()},${city.lon.toString()}"
        val now = System.currentTimeMillis()
        // Reuse the stored forecast for the same location for up to one hour.
        val cached = runCatching { JSONObject(prefs.getString("forecast", "").orEmpty()) }.getOrNull()
        // The range also rejects a negative age, such as when the stored checked time is later
        // than now.
        if (cached?.optString("key") == key && now - cached.optLong("checked") in 0..(60 * 60 * 1000L)) {
            return@withContext parseHomeWeather(cached.getString("raw"))
        }
        val raw = fetch(
            "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=${String.format(Locale.US, "%.4f", city.lat)}&lon=${String.format(Locale.US, "%.4f", city.lon)}"
        )
        val parsed = parseHomeWeather(raw)
        // Only text that parseHomeWeather accepted without throwing gets stored, because parsing
        // runs before this write.
        prefs.edit().putString("forecast", JSONObject().put("key", key).put("checked", now).put("raw", raw).toString()).apply()
        parsed
    }
}
