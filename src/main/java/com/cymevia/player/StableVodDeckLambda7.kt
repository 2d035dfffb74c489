package com.cymevia.player

import androidx.compose.runtime.Composable

/**
 * Same captured set as StableVodDeckLambda6, and it also renders through StableVodDeck. Values are
 * fixed per instance, so a new value means building a new instance.
 */
internal class StableVodDeckLambda7(
    private val binding: VodBrowseBinding,
    private val channel: Channel?,
    private val target: String,
    private val selected: Boolean,
    private val title: String?,
    private val loading: Boolean,
    private val hasMore: Boolean,
    private val startMillis: Long,
    private val endMillis: Long,
    private val enabled: Boolean,
    private val onSelect: (String) -> Unit,
    private val onInteract: () -> Unit,
    private val onClose: () -> Unit,
    private val onRetry: () -> Unit,
    private val onEditing: (Boolean) -> Unit,
    private val onBack: () -> Unit,
    private val onSeek: (Long) -> Unit,
    private val onFavorite: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSeekBack: () -> Unit,
    private val onSeekForward: () -> Unit,
    private val onSettings: () -> Unit,
    private val onDismiss: (() -> Unit)?,
) {
    /**
     * Arguments follow field declaration order. A reordered parameter in StableVodDeck must be
     * mirrored here.
     */
    @Composable
    operator fun invoke() {
        StableVodDeck(binding, channel, target, selected, title, loading, hasMore, startMillis, endMillis, enabled, onSelect, onInteract, onClose, onRetry, onEditing, onBack, onSeek, onFavorite, onRefresh, onSeekBack, onSeekForward, onSettings, onDismiss)
    }
}
