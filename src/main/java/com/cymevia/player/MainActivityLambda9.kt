package com.cymevia.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

/**
 * Packages one composable body as a function of (Composer?, Int) so it can be passed where a
 * composable lambda is expected. Each field keeps the reference it was given at construction.
 * Objects such as pickerGrid can still change in place, but replacing any value needs a new
 * instance.
 */
internal class MainActivityLambda9(
    private val pickerIndex: PosterBrowseIndex,
    private val pickerSelected: Set<String>,
    private val pickerRows: List<Channel>,
    private val pickerProgress: Map<String, PosterResolver.PosterProgress>,
    private val pickerLanguages: Map<String, String>,
    private val pickerTitle: String,
    private val onPopulateReference: (Channel) -> Unit,
    private val pickerCollectionId: String,
    private val playlistSearch: String,
    private val libraryChannels: List<Channel>,
    private val ownerStoreId: String,
    private val controlStore: ContentControlStore,
    private val onPickerChange: (List<String>) -> Unit,
    private val pickerGrid: LazyGridState,
    private val pickerFocused: Boolean,
    private val pickerHighlightedImdb: String,
    private val onPlayReference: () -> Unit,
    private val onDiscoverScopeChange: (Channel) -> Unit,
    private val pickerMode: String,
    private val onReferenceTmdbApplied: (Channel) -> Unit,
    private val tmdbWorking: Boolean,
    private val perform: (suspend () -> Unit) -> Unit,
    private val collectionBuiltId: String?,
    private val collectionBuilderReferences: List<Channel?>,
    private val persist: () -> Unit,
    private val discoverPage: Int,
    private val pickerInitialIndex: Int,
    private val pickerInitialOffset: Int,
    private val pickerColumns: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Forwards every captured field by name, with the caller's composer and changed flags
        // untouched. A new parameter on mainActivityContent9 without a default must be added as a
        // field here as well.
        mainActivityContent9(
            pickerIndex = pickerIndex,
            pickerSelected = pickerSelected,
            pickerRows = pickerRows,
            pickerProgress = pickerProgress,
            pickerLanguages = pickerLanguages,
            pickerTitle = pickerTitle,
            onPopulateReference = onPopulateReference,
            pickerCollectionId = pickerCollectionId,
            playlistSearch = playlistSearch,
            libraryChannels = libraryChannels,
            ownerStoreId = ownerStoreId,
            controlStore = controlStore,
            onPickerChange = onPickerChange,
            pickerGrid = pickerGrid,
            pickerFocused = pickerFocused,
            pickerHighlightedImdb = pickerHighlightedImdb,
            onPlayReference = onPlayReference,
            onDiscoverScopeChange = onDiscoverScopeChange,
            pickerMode = pickerMode,
            onReferenceTmdbApplied = onReferenceTmdbApplied,
            tmdbWorking = tmdbWorking,
            perform = perform,
            collectionBuiltId = collectionBuiltId,
            collectionBuilderReferences = collectionBuilderReferences,
            persist = persist,
            discoverPage = discoverPage,
            pickerInitialIndex = pickerInitialIndex,
            pickerInitialOffset = pickerInitialOffset,
            pickerColumns = pickerColumns,
            composer = composer,
            changed = changed,
        )
    }
}
