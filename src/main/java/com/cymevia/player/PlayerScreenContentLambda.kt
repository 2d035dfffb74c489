package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps every argument of the full-screen player ([VideoPlayer]), so the screen can be called
 * again with the same values. The ExoPlayer and both bindings are held by reference, not copied.
 */
class PlayerScreenContentLambda(
    val streamUrl: String,
    val modifier: Modifier,
    val item: Channel,
    val variants: List<Channel>,
    val onZap: (Int) -> Unit,
    val sharedPlayer: ExoPlayer?,
    val category: String,
    val onSwitchSource: (Channel) -> Unit,
    val liveBinding: LiveBrowseBinding?,
    val vodBinding: VodBrowseBinding?,
    val accessLaunchStartedAt: Long,
    val onSaved: (Long, Long) -> Unit,
    val isTrailer: Boolean,
    val onClose: Function0<Unit>,
    val onWatchObserved: (Long, Long) -> Unit,
    val onEnded: Function0<Unit>,
    val remoteMode: Boolean,
) {
    /**
     * onSaved and onWatchObserved share a type, as do onClose and onEnded, so their positions must
     * match the target.
     */
    @Composable
    operator fun invoke(): Unit =
        VideoPlayer(
            this.streamUrl,
            this.modifier,
            this.item,
            this.variants,
            this.onZap,
            this.sharedPlayer,
            this.category,
            this.onSwitchSource,
            this.liveBinding,
            this.vodBinding,
            this.accessLaunchStartedAt,
            this.onSaved,
            this.isTrailer,
            this.onClose,
            this.onWatchObserved,
            this.onEnded,
            this.remoteMode,
        )
}
