/*
 * Draws one channel row of a lazy list as a column. The top is a full-width action with the
 * channel name, highlighted when the channel equals the selected one. Below it is a single grey
 * line of source, group and archive length. Tapping the action stores the channel's catchup
 * identity, as a string, in the shared picked state.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

class ChannelItemContent(
    private val items: List<Any?>,
    private val selected: Channel,
    private val picked: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The item at this index must be a Channel, or the cast throws.
        val channel = items[index] as Channel
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CompactAction(channel.name, Modifier.fillMaxWidth(), selected = selected == channel, onClick = { picked.value = catchupIdentity(channel).toString() })
            // The channel's catchup must be non-null here. The days part is added only when days
            // is above 0, so 7 gives " • 7 days" and 0 adds nothing. Overflow is cut with an
            // ellipsis.
            Text(
                channel.sourceName + " • " + channel.group + (if (channel.catchup!!.days > 0) " • " + channel.catchup.days + " days" else ""),
                color = Color.LightGray,
                fontSize = 9.sp,
                lineHeight = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
