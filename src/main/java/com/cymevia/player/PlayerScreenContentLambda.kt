package com.cymevia.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps every argument of playerScreenContent, including two nested Composer lambdas, so the
 * screen can be called again with the same values. The ExoPlayer and both bindings are held by
 * reference, not copied.
 */
class PlayerScreenContentLambda(
    val title: String,
    val modifier: Modifier,
    val channel: Channel,
    val items: List<*>,
    val onPlay: Function1<Any?, Unit>,
    val player: ExoPlayer,
    val query: String,
    val onQuery: Function1<Any?, Unit>,
    val liveBinding: LiveBrowseBinding,
    val vodBinding: VodBrowseBinding,
    val position: Long,
    val content: Function2<Composer, Int, Unit>,
    val showHeader: Boolean,
    val onHeader: Function0<Unit>,
    val footer: Function2<Composer, Int, Unit>,
    val onFooter: Function0<Unit>,
    val compact: Boolean,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int,
    val fourthFlags: Int,
    val fifthFlags: Int,
    val sixthFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Six flag words come before composer and force. content and footer share a type, as do
     * onHeader and onFooter, so their positions must match the target.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        playerScreenContent(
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
            this.firstFlags,
            this.secondFlags,
            this.thirdFlags,
            this.fourthFlags,
            this.fifthFlags,
            this.sixthFlags,
            composer,
            force
        )
}
