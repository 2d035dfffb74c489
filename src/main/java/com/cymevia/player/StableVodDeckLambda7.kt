package com.cymevia.player

import androidx.compose.runtime.Composer

/**
 * Same captured set as StableVodDeckLambda6, but it renders through stableVodDeckBody7. Values are
 * fixed per instance, so a new value means building a new instance.
 */
internal class StableVodDeckLambda7(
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
     * Arguments follow field declaration order, then composer and changed. A reordered parameter
     * in stableVodDeckBody7 must be mirrored here.
     */
    override fun invoke(composer: Composer, changed: Int) {
        stableVodDeckBody7(binding, channel, target, selected, title, loading, hasMore, startMillis, endMillis, enabled, onSelect, onInteract, onClose, onRetry, onPlay, onBack, onSearch, onFavorite, onRefresh, onSeekBack, onSeekForward, onSettings, onDismiss, firstIndex, lastIndex, count, flags, composer, changed)
    }
}
