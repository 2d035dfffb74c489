package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps every argument of playerBrowseContent so the call can be made again with the same values.
 */
class PlayerBrowseContentLambda(
    val player: ExoPlayer,
    val name: String,
    val onSelect: (String) -> Unit,
    val items: List<Channel>,
    val index: PosterBrowseIndex,
    val target: ManageTarget?,
    val onFilter: (ManageTarget) -> Unit,
    val query: String,
    val onQuery: (String) -> Unit,
    val tag: String,
    val onTag: (String) -> Unit,
    val selected: Set<String>,
    val onToggle: (Channel) -> Unit,
    val channel: Channel?,
    val onRowClick: (Channel) -> Unit,
    val onDismiss: Function0<Unit>,
    val flag: Boolean,
    val onRetry: Function0<Unit>,
    val enabled: Boolean,
    val entries: List<SavedSource>,
    val onBack: Function0<Unit>
) {
    /**
     * Arguments are positional. Many fields share a type, so swapping two callbacks or
     * two Strings still compiles but sends each value to the wrong parameter.
     */
    @Composable
    operator fun invoke(): Unit =
        playerBrowseContent(
            this.player,
            this.name,
            this.onSelect,
            this.items,
            this.index,
            this.target,
            this.onFilter,
            this.query,
            this.onQuery,
            this.tag,
            this.onTag,
            this.selected,
            this.onToggle,
            this.channel,
            this.onRowClick,
            this.onDismiss,
            this.flag,
            this.onRetry,
            this.enabled,
            this.entries,
            this.onBack
        )
}
