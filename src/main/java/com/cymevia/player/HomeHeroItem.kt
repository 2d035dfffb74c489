/*
 * Adapts the hero banner to a lazy list item, passing whether any channels exist and ignoring the
 * item scope.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class HomeHeroItem(private val featured: Channel, private val onPlay: (Channel) -> Unit, private val onPlaylist: () -> Unit, private val channels: List<Channel>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = HeroBanner(featured, onPlay, onPlaylist, channels.isNotEmpty())
}
