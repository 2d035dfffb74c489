/*
 * Renders one row of a lazy poster grid shared by the favourites and history lists. items is
 * already split into rows, and index picks one. Each channel fills an equal-weight cell holding a
 * PosterCard. History mode adds watched progress and a continue ring. Otherwise a gold star button
 * passes the channel to onFavorite.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UnifiedFavoriteItem(
    private val items: List<List<Channel>>,
    private val wide: Boolean,
    private val positions: Map<String, Long>,
    private val historyMode: Boolean,
    private val durations: Map<String, Long>,
    private val onPlay: (Channel) -> Unit,
    private val onFavorite: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must fall within items, or the lookup throws IndexOutOfBoundsException.
        val row = items[index]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { channel ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The saved position is looked up in both modes, so favourite cards also
                    // receive it.
                    val savedPosition = savedPosition(channel, positions)
                    // A watched fraction is computed only in history mode; other lists pass 0f
                    // with showContinueRing false.
                    val watchedProgress = if (historyMode) vodProgress(channel, positions, durations) else 0f
                    // remember keyed on onPlay and channel reuses the same click action across
                    // recompositions until either key changes.
                    PosterCard(
                        channel,
                        remember(onPlay, channel) { PosterPlayAction(onPlay, channel) },
                        Modifier.fillMaxWidth(),
                        fullHeight = false,
                        watchedFraction = watchedProgress,
                        showMeta = true,
                        showContinueRing = historyMode,
                        savedPosition = savedPosition
                    )
                    if (!historyMode) {
                        // The favourite button wraps onFavorite in PosterPlayAction just as the
                        // card wraps onPlay, keyed the same way.
                        IconButton(
                            onClick = remember(onFavorite, channel) { PosterPlayAction(onFavorite, channel) },
                            modifier = Modifier.align(Alignment.TopEnd),
                            content = { Icon(Icons.Default.Star, contentDescription = "Favourite", tint = Gold) }
                        )
                    }
                }
            }
            // Pad short rows so every card keeps the same width.
            repeat((if (wide) 6 else 2) - row.size) {
                // Example: a wide row of 4 channels gets 2 spacers, and a narrow row of 1 gets 1.
                // If a row held more cards than the target count, repeat would get a negative
                // count and add no spacers.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
