package com.cymevia.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable

/**
 * Keeps every argument of posterGridContent so the grid content can be called again with identical
 * values. The LazyGridState and store are held by reference, not copied.
 */
class PosterGridContentLambda(
    val index: PosterBrowseIndex,
    val keys: Set<String>,
    val entries: List<HistoryEntry>,
    val labels: Map<String, Long>,
    val counts: Map<String, Long>,
    val title: String,
    val onOpen: (Channel) -> Unit,
    val subtitle: String,
    val footer: String,
    val sections: List<SavedSource>,
    val hint: String,
    val store: ContentControlStore,
    val onPick: (String) -> Unit,
    val gridState: LazyGridState,
    val expanded: Boolean,
    val label: String,
    val onClose: Function0<Unit>,
    val onMore: (String) -> Unit,
    val caption: String,
    val onAction: (String) -> Unit,
    val highlighted: Boolean,
    val onSelect: (ManageTarget) -> Unit,
    val onReset: Function0<Unit>
) {
    /**
     * Six Strings and several (String) -> Unit callbacks sit side by side. Keep this order
     * in step with posterGridContent, since a swap still compiles.
     */
    @Composable
    operator fun invoke(): Unit =
        posterGridContent(
            this.index,
            this.keys,
            this.entries,
            this.labels,
            this.counts,
            this.title,
            this.onOpen,
            this.subtitle,
            this.footer,
            this.sections,
            this.hint,
            this.store,
            this.onPick,
            this.gridState,
            this.expanded,
            this.label,
            this.onClose,
            this.onMore,
            this.caption,
            this.onAction,
            this.highlighted,
            this.onSelect,
            this.onReset
        )
}
