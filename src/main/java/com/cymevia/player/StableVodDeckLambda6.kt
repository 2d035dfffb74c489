package com.cymevia.player

import androidx.compose.runtime.Composable

/**
 * Holds every argument of the deck so it can be composed again. The fields are fixed at
 * construction, so any changed value needs a new instance.
 */
internal class StableVodDeckLambda6(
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
     * Passes the captured values in declaration order. The order must match StableVodDeck's
     * parameter list.
     */
    @Composable
    operator fun invoke() {
        StableVodDeck(binding, channel, target, selected, title, loading, hasMore, startMillis, endMillis, enabled, onSelect, onInteract, onClose, onRetry, onEditing, onBack, onSeek, onFavorite, onRefresh, onSeekBack, onSeekForward, onSettings, onDismiss)
    }
}
