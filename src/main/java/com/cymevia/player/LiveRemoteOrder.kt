/*
 * Produces the live channel order for the current category and search query, selected from the
 * prepared live index on Dispatchers.Default.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<Channel>>.liveRemoteOrder(
    selectedMediaKind: MutableState<String>,
    catalogViews: MutableState<PreparedBrowseCatalog>,
    category: MutableState<String>,
    query: MutableState<String>
) {
    // For other media kinds the previous order stays.
    if (selectedMediaKind.value != "Live TV") return
    value = withContext(Dispatchers.Default) {
        catalogViews.value.liveIndex.select(category.value, query.value)
    }
}
