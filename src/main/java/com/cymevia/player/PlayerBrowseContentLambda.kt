package com.cymevia.player

import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps every argument of playerBrowseContent so the call can be made again with the same values.
 * Only the Composer and the Int come from whoever invokes it. The four flag words are stored and
 * forwarded unchanged.
 */
class PlayerBrowseContentLambda(
    val player: ExoPlayer,
    val name: String,
    val onSelect: Function1<Any?, Unit>,
    val items: List<*>,
    val index: PosterBrowseIndex,
    val target: ManageTarget,
    val store: ContentControlStore,
    val onFilter: Function1<Any?, Unit>,
    val query: String,
    val onQuery: Function1<Any?, Unit>,
    val tag: String,
    val onTag: Function1<Any?, Unit>,
    val selected: Set<*>,
    val onToggle: Function1<Any?, Unit>,
    val channel: Channel,
    val rows: List<*>,
    val onRowClick: Function1<Any?, Unit>,
    val onDismiss: Function0<Unit>,
    val flag: Boolean,
    val onRetry: Function0<Unit>,
    val enabled: Boolean,
    val entries: List<*>,
    val onBack: Function0<Unit>,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int,
    val fourthFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are positional. Many fields share a type, so swapping two Function1 callbacks or
     * two Strings still compiles but sends each value to the wrong parameter.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        playerBrowseContent(
            this.player,
            this.name,
            this.onSelect,
            this.items,
            this.index,
            this.target,
            this.store,
            this.onFilter,
            this.query,
            this.onQuery,
            this.tag,
            this.onTag,
            this.selected,
            this.onToggle,
            this.channel,
            this.rows,
            this.onRowClick,
            this.onDismiss,
            this.flag,
            this.onRetry,
            this.enabled,
            this.entries,
            this.onBack,
            this.firstFlags,
            this.secondFlags,
            this.thirdFlags,
            this.fourthFlags,
            composer,
            force
        )
}
