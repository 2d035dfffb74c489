package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The numbered live channel list: one ChannelListItemContent row per channel. Left on a row runs
 * onNavigateToBouquet; a long OK hands the channel to onManage, or to onFavorite when there is no
 * manage handler.
 */
@Composable
internal fun ChannelList(
    channels: List<Channel>,
    favorites: Set<String>,
    onFavorite: (Channel) -> Unit,
    onSelect: (Channel) -> Unit,
    modifier: Modifier,
    selectedUrl: String?,
    listState: LazyListState,
    activeFocusRequester: FocusRequester?,
    onNavigateToBouquet: suspend () -> Unit,
    onManage: ((Channel) -> Unit)?,
    rowHeight: Dp?,
    selectedSourceId: String?,
    showSourceLabels: Boolean,
    managedItem: ManageTarget?,
    compactPhone: Boolean = false,
) {
    val navigationScope = rememberCoroutineScope()
    // The same channel may be listed twice, so the keys carry a per-duplicate suffix.
    val keys = remember(channels) { liveQuickRowKeys(channels) }
    LazyColumn(
        modifier,
        listState,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        if (channels.isEmpty()) {
            item {
                Text(tr("No channels"), color = Muted, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
            }
        }
        items(channels.size, key = { index -> keys[index] }) { index ->
            ChannelListItemContent(
                channels,
                selectedUrl.orEmpty(),
                selectedSourceId,
                managedItem,
                rowHeight,
                compactPhone,
                activeFocusRequester,
                onNavigateToBouquet,
                navigationScope,
                onManage ?: onFavorite,
                onSelect,
                favorites,
                showSourceLabels,
            )(this, index)
        }
    }
}
