package com.cymevia.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer

/**
 * Keeps every argument of posterGridContent so the grid content can be called again with identical
 * values. The LazyGridState and store are held by reference, not copied. The flag words are
 * forwarded as given.
 */
class PosterGridContentLambda(
    val index: PosterBrowseIndex,
    val keys: Set<*>,
    val entries: List<*>,
    val labels: Map<*, *>,
    val counts: Map<*, *>,
    val title: String,
    val onOpen: Function1<Any?, Unit>,
    val subtitle: String,
    val footer: String,
    val sections: List<*>,
    val hint: String,
    val store: ContentControlStore,
    val onPick: Function1<Any?, Unit>,
    val gridState: LazyGridState,
    val expanded: Boolean,
    val label: String,
    val onClose: Function0<Unit>,
    val onMore: Function1<Any?, Unit>,
    val caption: String,
    val onAction: Function1<Any?, Unit>,
    val highlighted: Boolean,
    val onSelect: Function1<Any?, Unit>,
    val note: String,
    val tiles: List<*>,
    val onReset: Function0<Unit>,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int,
    val fourthFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Eight Strings and several Function1<Any?, Unit> callbacks sit side by side. Keep this order
     * in step with posterGridContent, since a swap still compiles.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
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
            this.note,
            this.tiles,
            this.onReset,
            this.firstFlags,
            this.secondFlags,
            this.thirdFlags,
            this.fourthFlags,
            composer,
            force
        )
}
