/*
 * Draws the channel at a lazy list index as a 150 dp wide poster card that plays that channel when
 * clicked.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PosterRowItem(private val items: List<Channel>, private val onPlay: (Channel) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the list directly, so the index must lie within items.
        val item = items[index]
        PosterCard(
            channel = item,
            onClick = { onPlay(item) },
            modifier = Modifier.width(150.dp)
        )
    }
}
