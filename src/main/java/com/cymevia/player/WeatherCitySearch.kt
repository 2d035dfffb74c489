/*
 * Runs a city lookup into Compose state; an empty result counts as failure, errors clear results,
 * and busy resets afterwards.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun searchWeatherCities(
    repo: HomeWeatherRepository,
    query: MutableState<String>,
    results: MutableState<List<WeatherCity>>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        results.value = repo.cities(query.value)
        failed.value = results.value.isEmpty()
    } catch (error: CancellationException) {
        // Rethrown so cancellation isn't recorded as a failed search.
        throw error
    } catch (error: Exception) {
        results.value = emptyList()
        failed.value = true
    } finally {
        busy.value = false
    }
}
