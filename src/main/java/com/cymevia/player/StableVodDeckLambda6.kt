package com.cymevia.player

import androidx.compose.runtime.Composer

/**
 * Holds every argument of the deck so it can be replayed with a Composer. The fields are fixed at
 * construction, so any changed value needs a new instance.
 */
internal class StableVodDeckLambda6(
    private val binding: VodBrowseBinding,
    private val channel: Channel?,
    private val target: String,
    private val selected: Boolean,
    private val title: String,
    private val loading: Boolean,
    private val hasMore: Boolean,
    private val startMillis: Long,
    private val endMillis: Long,
    private val enabled: Boolean,
    private val onSelect: (String) -> Unit,
    private val onInteract: () -> Unit,
    private val onClose: () -> Unit,
    private val onRetry: () -> Unit,
    private val onPlay: (MediaItem) -> Unit,
    private val onBack: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onFavorite: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSeekBack: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onSettings: () -> Unit,
    private val onDismiss: () -> Unit,
    private val firstIndex: Int,
    private val lastIndex: Int,
    private val count: Int,
    private val flags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Passes the captured values in declaration order, then composer and changed. The order must
     * match stableVodDeckBody6's parameter list.
     */
    override fun invoke(composer: Composer, changed: Int) {
        stableVodDeckBody6(binding, channel, target, selected, title, loading, hasMore, startMillis, endMillis, enabled, onSelect, onInteract, onClose, onRetry, onPlay, onBack, onSearch, onFavorite, onRefresh, onSeekBack, onSeekForward, onSettings, onDismiss, firstIndex, lastIndex, count, flags, composer, changed)
    }
}
