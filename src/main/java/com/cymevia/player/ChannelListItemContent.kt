/*
 * Draws one row of the live channel list inside a lazy list: the class holds settings and
 * callbacks shared by every row, and its invoke operator builds the row for one index. The row is
 * matched against the selected URL and source and against the managed target, and those flags plus
 * focus set its background, border and text weight. Key events go to ChannelListKeyHandler, long
 * OK and long click go to onManage, and a click calls onSelect and then launches
 * requestChannelRowFocus on this row's requester. Sizes follow rowHeight when it is given and fall
 * back to compactPhone when it is null.
 */
package com.cymevia.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The same instance serves every row, so the selection, managed target, favorites and callbacks
 * are read fresh for each index. A null selectedSourceId matches on URL alone, a null onManage
 * turns long presses into no-ops, and a null rowHeight gives rows a minimum height instead of a
 * fixed one.
 */
internal class ChannelListItemContent(
    private val channels: List<Channel>,
    private val selectedUrl: String,
    private val selectedSourceId: String?,
    private val managedItem: ManageTarget?,
    private val rowHeight: Dp?,
    private val compactPhone: Boolean,
    private val activeFocusRequester: FocusRequester?,
    private val onNavigateToBouquet: suspend () -> Unit,
    private val navigationScope: CoroutineScope,
    private val onManage: ((Channel) -> Unit)?,
    private val onSelect: (Channel) -> Unit,
    private val favorites: Set<String>,
    private val showSourceLabels: Boolean,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val channel = channels[index]
        // The key includes source, URL and group, so a new FocusRequester is made when this slot
        // shows a different channel. The same URL under another group or source gets its own
        // requester.
        val requester = remember(channel.sourceId, channel.url, channel.group) { FocusRequester() }
        // Focus state is keyed by URL only, so it goes back to false when the slot's URL changes.
        var focused by remember(channel.url) { mutableStateOf(false) }
        // With selectedSourceId null, every channel whose URL equals selectedUrl counts as
        // selected. With it set, the source must match as well.
        val selected = selectedUrl == channel.url && (selectedSourceId == null || channel.sourceId == selectedSourceId)
        // The chain reads managedItem.level and the fields after it only once section equals
        // "Live", which cannot happen when managedItem is null. A blank sourceId on the target
        // matches a channel from any source.
        val managed = managedItem?.section == "Live" && managedItem.level == "Item" &&
            managedItem.id == channel.url &&
            (managedItem.sourceId.isBlank() || managedItem.sourceId == channel.sourceId)
        val shape = RoundedCornerShape(10.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .then(
                    if (rowHeight != null) {
                        // A fixed rowHeight pins every row to the same height.
                        Modifier.height(rowHeight)
                    } else {
                        // Without a fixed height a row may grow, for example when the source label
                        // line is shown.
                        Modifier.heightIn(min = if (compactPhone) 33.dp else 52.dp)
                    },
                )
                .then(
                    if (selected && activeFocusRequester != null) {
                        // Only the selected row also carries activeFocusRequester, so outside code
                        // can move focus straight to the playing channel.
                        Modifier.focusRequester(activeFocusRequester)
                    } else {
                        Modifier
                    },
                )
                .onPreviewKeyEvent(ChannelListKeyHandler(onNavigateToBouquet, navigationScope)::handleKey)
                .tvLongOk(onLongOk = { onManage?.invoke(channel) })
                .onFocusChanged { focused = it.isFocused }
                .clip(shape)
                .background(
                    if (managed || focused) {
                        // Managed and focused rows share the strongest fill and take precedence
                        // over the selected fill.
                        Color(0xFF65400F)
                    } else if (selected) {
                        Color(0xFF33250F)
                    } else {
                        Color(0xE7151515)
                    },
                )
                .border(
                    when {
                        managed || focused -> 2.dp
                        selected -> 1.5.dp
                        else -> 0.5.dp
                    },
                    when {
                        // Managed and focused use the same border colour, so either flag gives the
                        // same look as the other.
                        managed -> Color(0xFFFFEC9B)
                        focused -> Color(0xFFFFEC9B)
                        selected -> Gold
                        else -> Color(0xFF59472B)
                    },
                    shape,
                )
                .combinedClickable(
                    onClick = {
                        onSelect(channel)
                        navigationScope.launch { requestChannelRowFocus(requester) }
                    },
                    onLongClick = { onManage?.invoke(channel) },
                ),
        ) {
            // Padding has three tiers: fixed height is tightest, then compact phone, then the
            // default.
            Row(
                Modifier.fillMaxSize()
                    .padding(
                        horizontal = if (rowHeight != null) 3.dp else if (compactPhone) 4.dp else 8.dp,
                        vertical = if (rowHeight != null) 1.dp else if (compactPhone) 2.dp else 5.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The visible number is 1-based and is also used in the test tags of the number
                // and name texts.
                val number = index + 1
                // With a fixed height, the number column width follows the digit count of the list
                // size. For 1234 channels, 6 + 4 × 7 = 34 dp. For 99 channels, 20 is raised to 24,
                // and seven digits give 55, which is capped at 48.
                Text(
                    number.toString(),
                    color = Gold,
                    style = if (compactPhone) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .width(
                            if (rowHeight != null) {
                                (6 + (channels.size.toString().length * 7)).coerceIn(24, 48).dp
                            } else if (compactPhone) {
                                40.dp
                            } else {
                                34.dp
                            },
                        )
                        .testTag("live_channel_number_$number"),
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    softWrap = false,
                )
                // A blank logo falls back to a gold TV icon, so every row keeps a leading image
                // slot.
                if (channel.logo.isNotBlank()) AsyncImage(
                    channel.logo,
                    channel.name,
                    Modifier
                        .size(
                            width = if (rowHeight != null) {
                                if (compactPhone) 20.dp else 28.dp
                            } else if (compactPhone) {
                                27.dp
                            } else {
                                43.dp
                            },
                            height = if (rowHeight != null) {
                                if (compactPhone) 18.dp else 25.dp
                            } else if (compactPhone) {
                                26.dp
                            } else {
                                37.dp
                            },
                        )
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xFF080808)),
                    contentScale = ContentScale.Fit,
                ) else Icon(
                    Icons.Default.Tv,
                    null,
                    Modifier.size(
                        if (rowHeight != null) {
                            if (compactPhone) 20.dp else 28.dp
                        } else if (compactPhone) {
                            22.dp
                        } else {
                            32.dp
                        },
                    ),
                    Gold,
                )
                // The gap between the image and the text shrinks by the same three tiers as the
                // padding.
                Spacer(Modifier.width(if (rowHeight != null) 3.dp else if (compactPhone) 4.dp else 7.dp))
                // Weight 1f gives the text column all the remaining width, which keeps the playing
                // and favorite icons at the row's end.
                androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                    // Font size scales with a fixed row height. At 40 dp that gives 12.4 sp with a
                    // 15.2 sp line height, while at 60 dp 18.6 sp is capped at 16 sp. The name
                    // stays on one unwrapped line and relies on scrollingName for text that does
                    // not fit.
                    Text(
                        channel.name,
                        color = Color.White,
                        fontWeight = if (focused || selected) FontWeight.Bold else FontWeight.Medium,
                        fontSize = if (rowHeight != null) {
                            (rowHeight.value * 0.31f).coerceIn(10f, 16f).sp
                        } else {
                            12.sp
                        },
                        lineHeight = if (rowHeight != null) {
                            (rowHeight.value * 0.38f).coerceIn(12f, 19f).sp
                        } else {
                            15.sp
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("live_channel_name_$number")
                            .scrollingName(),
                    )
                    // The second line joins the source name and group, and it is sized at smaller
                    // ratios of the row height than the name.
                    if (showSourceLabels) {
                        Text(
                            "${channel.sourceName} • ${channel.group}",
                            color = Muted,
                            fontSize = if (rowHeight != null) (rowHeight.value * 0.25f).coerceIn(9f, 12f).sp else 11.sp,
                            lineHeight = if (rowHeight != null) (rowHeight.value * 0.32f).coerceIn(11f, 15f).sp else 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                            softWrap = false,
                            modifier = Modifier.fillMaxWidth().scrollingName(),
                        )
                    }
                }
                // This icon marks the playing row, which matters when focus has moved off it and
                // the highlight shows another row.
                if (selected) Icon(
                    Icons.Default.Tv,
                    "Currently playing",
                    Modifier
                        .padding(end = 4.dp)
                        .size(if (compactPhone) 14.dp else 17.dp),
                    Gold,
                )
                // The favorite mark depends on isSavedFavorite checking the channel against the
                // favorites set, not on the selection.
                if (isSavedFavorite(channel, favorites)) Icon(
                    Icons.Default.Favorite,
                    "Favorited",
                    Modifier.size(16.dp),
                    Gold,
                )
            }
        }
    }
}
