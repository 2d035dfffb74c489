/*
 * Draws one episode card for a lazy row and its inner text. EpisodeItem is called with an index,
 * takes that Channel from its list, and draws a clickable Surface. A remembered focus flag sets
 * the border: 2.dp at full alpha when focused, 1.dp at 0.55 alpha otherwise. The card body comes
 * from EpisodeContent, which reads the resume position from the positions map.
 */
package com.cymevia.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// One episode card; its border gets thicker and brighter while focused.
class EpisodeItem(
    private val items: List<Channel>,
    private val onSelect: (Channel) -> Unit,
    private val positions: Map<String, Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws IndexOutOfBoundsException.
        val channel = items[i]
        // Updated only by the onFocusChanged callback below, so the border changes as focus moves.
        val focused = remember { mutableStateOf(false) }
        // The click lambda is remembered with onSelect and channel as keys, so it is rebuilt only
        // when either changes.
        Surface(
            onClick = remember(onSelect, channel) { { onSelect(channel) } },
            modifier =
            Modifier
                .width(126.dp)
                .fillMaxHeight()
                .onFocusChanged(remember { { state: FocusState -> focused.value = state.isFocused } })
                .testTag("episode_${channel.url.substringAfterLast('/')}"),
            shape = RoundedCornerShape(9.dp),
            color = Color(0x77000000),
            border =
            BorderStroke(
                if (focused.value) 2.dp else 1.dp,
                DetailGold.copy(alpha = if (focused.value) 1f else 0.55f),
            ),
            content = { EpisodeContent(channel, positions) },
        )
    }
}

/**
 * Inside of one episode card: the "S2 E5" label, the episode title, and the resume point in whole
 * minutes when the episode was started.
 */
@Composable
fun EpisodeContent(channel: Channel, positions: Map<String, Long>) {
    val resume = savedPosition(channel, positions)
    // The title's weight(1f) takes the spare height, which pushes the resume line to the bottom of
    // the card.
    Column(Modifier.fillMaxSize().padding(7.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(episodeLabel(channel), color = DetailGold, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // A name without " · " is shown whole, because substringAfterLast then returns the full
        // string.
        Text(
            channel.name.substringAfterLast(" · "),
            Modifier.weight(1f),
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
        // A position of zero or less hides the resume line.
        if (resume > 0L) {
            // Integer division gives whole minutes: 150_000 shows as 2 min, and any value from 1
            // to 59_999 shows as 0 min.
            Text("${tr("Resume")} ${resume / 60_000} ${tr("min")}", color = DetailGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
