package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps every argument of the full-screen player ([VideoPlayer]), so the screen can be called
 * again with the same values. The ExoPlayer and both bindings are held by
 * reference, not copied.
 */
class PlayerScreenContentLambda(
    val title: String,
    val modifier: Modifier,
    val channel: Channel,
    val items: List<Channel>,
    val onPlay: (Int) -> Unit,
    val player: ExoPlayer?,
    val query: String,
    val onQuery: (Channel) -> Unit,
    val liveBinding: LiveBrowseBinding?,
    val vodBinding: VodBrowseBinding?,
    val position: Long,
    val content: (Long, Long) -> Unit,
    val showHeader: Boolean,
    val onHeader: Function0<Unit>,
    val footer: (Long, Long) -> Unit,
    val onFooter: Function0<Unit>,
    val compact: Boolean,
) {
    /**
     * The fields go to VideoPlayer by position: title is the stream URL, channel the item, items
     * the source variants, onPlay the zap, query the media kind, onQuery the source switch,
     * position the access launch time, content the position save, showHeader the trailer flag,
     * onHeader the close, footer the watch report, onFooter the end, compact the remote mode.
     * content and footer share a type, as do onHeader and onFooter, so their positions must match
     * the target.
     */
    @Composable
    operator fun invoke(): Unit =
        VideoPlayer(
            this.title,
            this.modifier,
            this.channel,
            this.items,
            this.onPlay,
            this.player,
            this.query,
            this.onQuery,
            this.liveBinding,
            this.vodBinding,
            this.position,
            this.content,
            this.showHeader,
            this.onHeader,
            this.footer,
            this.onFooter,
            this.compact,
        )
}
