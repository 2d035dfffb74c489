/*
 * Rounds Celsius or converted Fahrenheit half-to-even: 21.5 gives "22°C" or "71°F".
 */
package com.cymevia.player

data class HomeWeather(val celsius: Double, val symbol: String, val at: Long) { fun temperature(fahrenheit: Boolean) = Math.rint(if (fahrenheit) celsius * 9 / 5 + 32 else celsius).toInt().toString() + if (fahrenheit) "°F" else "°C" }
