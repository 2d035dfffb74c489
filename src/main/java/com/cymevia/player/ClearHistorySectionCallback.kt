/*
 * Adapts clearHistorySection to a (String) -> Int callback, binding history, channels, prefs and a
 * generation value fixed at construction.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ClearHistorySectionCallback(
    private val history: MutableState<List<HistoryEntry>>,
    private val channels: MutableState<List<Channel>>,
    private val prefs: SharedPreferences,
    private val recoveredGenerationAtEntry: Long
) : (String) -> Int {
    override fun invoke(section: String): Int {
        return clearHistorySection(history, channels, prefs, recoveredGenerationAtEntry, section)
    }
}
