package com.cymevia.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable

/**
 * Packages the poster grid page so it can be built once and invoked where it is shown. Each field
 * keeps the reference it was given at construction. Objects such as pickerGrid can still change
 * in place, but replacing any value needs a new instance.
 */
internal class PosterGridPage(
    private val pickerIndex: PosterBrowseIndex,
    private val pickerSelected: Set<String>,
    private val pickerRows: List<HistoryEntry>,
    private val pickerProgress: Map<String, Long>,
    private val pickerLanguages: Map<String, Long>,
    private val pickerTitle: String,
    private val onPopulateReference: (Channel) -> Unit,
    private val pickerCollectionId: String,
    private val playlistSearch: String,
    private val libraryChannels: List<SavedSource>,
    private val ownerStoreId: String,
    private val controlStore: ContentControlStore,
    private val onPickerChange: (String) -> Unit,
    private val pickerGrid: LazyGridState,
    private val pickerFocused: Boolean,
    private val pickerHighlightedImdb: String,
    private val onPlayReference: () -> Unit,
    private val onDiscoverScopeChange: (String) -> Unit,
    private val pickerMode: String,
    private val onReferenceTmdbApplied: (String) -> Unit,
    private val tmdbWorking: Boolean,
    private val perform: (ManageTarget) -> Unit,
    private val persist: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Forwards every captured field in posterGridContent's order. A new parameter on
        // posterGridContent without a default must be added as a field here as well.
        posterGridContent(
            pickerIndex,
            pickerSelected,
            pickerRows,
            pickerProgress,
            pickerLanguages,
            pickerTitle,
            onPopulateReference,
            pickerCollectionId,
            playlistSearch,
            libraryChannels,
            ownerStoreId,
            controlStore,
            onPickerChange,
            pickerGrid,
            pickerFocused,
            pickerHighlightedImdb,
            onPlayReference,
            onDiscoverScopeChange,
            pickerMode,
            onReferenceTmdbApplied,
            tmdbWorking,
            perform,
            persist,
        )
    }
}
