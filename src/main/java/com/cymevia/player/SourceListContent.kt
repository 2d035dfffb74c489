/*
 * Connects SourceSelectionList to the caller's shared state: toggling a row makes it the selected
 * source and flips its id in checkedIds, while opening a row's actions stores its index as both
 * the selected and the action index.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.SourceListContent(
    loading: Boolean,
    sources: MutableState<List<SavedSource>>,
    checkedIds: MutableState<Set<String>>,
    selectedSourceIndex: MutableIntState,
    playlistActionIndex: MutableIntState,
) {
    SourceSelectionList(
        sources = sources.value,
        checkedIds = checkedIds.value,
        loading = loading,
        modifier = Modifier.fillMaxSize(),
        onToggle = { index ->
            selectedSourceIndex.intValue = index
            val id = sources.value[index].id
            checkedIds.value = if (id in checkedIds.value) checkedIds.value - id else checkedIds.value + id
        },
        onOpenActions = { index ->
            selectedSourceIndex.intValue = index
            playlistActionIndex.intValue = index
        },
    )
}
