package com.cymevia.player

import org.json.JSONObject

// A forecast location by name and coordinates; json() serializes the three fields.
data class WeatherCity(
    val name: String,
    val lat: Double,
    val lon: Double
) {
    /**
     * name is written as a JSON string, and lat and lon as JSON numbers.
     */
    fun json(): String = JSONObject().put("name", name).put("lat", lat).put("lon", lon).toString()
}
