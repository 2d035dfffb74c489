/*
 * Draws the live TV screen as three side-by-side panes: a group list, a channel list, and a column
 * with preview, channel info and action buttons. The class takes all state and callbacks as
 * constructor values and is called like a function inside a BoxWithConstraints, whose maximum
 * height sets the row height that both lists share. Group rows and channel rows send choices back
 * through onCategory, onSelected, onFavorite and onManage. The caller owns the list states, focus
 * requesters and mutable states passed in, and the preview pane plays through the shared
 * ExoPlayer.
 */
package com.cymevia.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Constructor values are read again on each invoke, so the caller must build a new instance with
 * fresh values for the screen to show a changed selection, filter or favorites set.
 */
class LiveTvBoxContent(
    val compactPhone: Boolean,
    val bouquetListState: LazyListState,
    val groups: List<String>,
    val treeByKey: Map<String, PlaylistCategoryRow>,
    val prepared: PosterBrowseIndex,
    val active: String,
    val onManage: (ManageTarget) -> Unit,
    val customGroups: List<String>,
    val expandedSources: MutableState<ArrayList<String>>,
    val onCategory: (String) -> Unit,
    val categoryFocusScope: CoroutineScope,
    val selected: Channel?,
    val query: String,
    val filtered: List<Channel>,
    val favorites: Set<String>,
    val onFavorite: (Channel) -> Unit,
    val onSelected: (Channel) -> Unit,
    val channelsListState: LazyListState,
    val selectedChannelFocus: FocusRequester,
    val managedItem: ManageTarget?,
    val chosenBouquetFocus: FocusRequester,
    val sharedLivePlayer: ExoPlayer,
    val showEpg: MutableState<Boolean>,
    val onFullScreen: () -> Unit,
) {
    /**
     * Takes the BoxWithConstraints scope as an argument so that the available height can size the
     * list rows.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Removes 10dp and 24dp from the maximum height and splits the rest into nine rows, never
        // below 32dp. For example, 400dp gives (400 - 34) / 9 ≈ 40.7dp, while 300dp gives about
        // 29.6dp, which is raised to 32dp.
        val itemHeight =
            (((boxScope.maxHeight - 10.dp) - 24.dp) / 9).coerceAtLeast(32.dp)
        val cardShape = RoundedCornerShape(16.dp)
        // Worked out once per composition from the active group and the search query, then handed
        // to the channel list.
        val showSourceLabels = showLiveSourceLabels(active, query)

        // The pane weights add up to 1 in both layouts: 0.30 + 0.29 + 0.41 on a compact phone and
        // 0.28 + 0.27 + 0.45 otherwise.
        Row(
            Modifier.fillMaxSize(),
            Arrangement.spacedBy(if (compactPhone) 2.dp else 7.dp),
            Alignment.Top
        ) {
            LazyColumn(
                Modifier
                    .weight(if (compactPhone) 0.30f else 0.28f)
                    .fillMaxHeight()
                    .background(Color(0xE8100D0A), cardShape)
                    .border(1.dp, Gold.copy(alpha = 0.8f), cardShape)
                    .padding(5.dp),
                bouquetListState,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each group name is used as its own item key, so names in groups must be unique;
                // Compose rejects duplicate keys in a lazy list.
                items(groups, { group -> group }) { group ->
                    LiveTvGroupRow(
                        groups, treeByKey, prepared, group, active,
                        itemHeight, chosenBouquetFocus, onManage,
                        customGroups, expandedSources, onCategory,
                        categoryFocusScope, compactPhone
                    )
                }
            }

            // The selected channel's url and sourceId are passed so the list can mark the current
            // row; both are null when nothing is selected.
            ChannelList(
                filtered,
                favorites,
                onFavorite,
                onSelected,
                Modifier
                    .weight(if (compactPhone) 0.29f else 0.27f)
                    .fillMaxHeight()
                    .background(Color(0xDF101012), cardShape)
                    .border(1.dp, Gold.copy(alpha = 0.8f), cardShape)
                    .padding(5.dp),
                selected?.url,
                channelsListState,
                selectedChannelFocus,
                { scrollToActiveBouquet(groups, active, bouquetListState, chosenBouquetFocus) },
                { item ->
                    onManage(ManageTarget("Live", "Item", item.url, item.name, filtered.map { it.url }, item.sourceId))
                },
                itemHeight,
                selected?.sourceId,
                showSourceLabels,
                managedItem,
                compactPhone
            )

            Column(
                Modifier
                    .weight(if (compactPhone) 0.41f else 0.45f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The clip comes after the border, so the preview is drawn inside the rounded 16dp
                // shape.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1.20f)
                        .border(1.dp, Gold, cardShape)
                        .clip(cardShape),
                    contentAlignment = Alignment.TopStart
                ) {
                    Preview(selected, Modifier.fillMaxSize(), sharedLivePlayer)
                    // The name overlay appears only when a channel is selected, drawn on top of
                    // the preview in the top-left corner.
                    if (selected != null) {
                        Surface(
                            Modifier
                                .align(Alignment.TopStart)
                                .padding(8.dp),
                            RoundedCornerShape(8.dp),
                            Color(0xB7000000)
                        ) {
                            LiveTvChannelNameContent(selected)
                        }
                    }
                }
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .weight(0.77f),
                    cardShape,
                    Color(0xEE14100D),
                    border = BorderStroke(1.dp, Gold.copy(alpha = 0.78f))
                ) {
                    // Gets the same showEpg state that the EPG button sets, so the info pane can
                    // react when the button is pressed.
                    LiveChannelInfo(selected, showEpg)
                }
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.spacedBy(7.dp),
                    Alignment.Top
                ) {
                    // Every action button gets selected != null, which ties it to whether a
                    // channel is chosen.
                    CompactAction(
                        "Play",
                        Modifier.weight(1f),
                        selected != null,
                        icon = Icons.Default.PlayArrow,
                        onClick = onFullScreen
                    )
                    // Only sets showEpg to true; nothing in this class sets it back to false.
                    CompactAction(
                        "EPG",
                        Modifier.weight(1f),
                        selected != null,
                        icon = Icons.Default.List
                    ) { showEpg.value = true }
                    // The label reads "Favorited" only when a channel is selected and
                    // isSavedFavorite finds it in favorites. The click goes through let, so it
                    // does nothing when no channel is selected.
                    CompactAction(
                        if (selected != null && isSavedFavorite(selected, favorites)) "Favorited"
                        else "Favorite",
                        Modifier.weight(1.15f),
                        selected != null,
                        icon = Icons.Default.FavoriteBorder
                    ) { selected?.let(onFavorite) }
                }
            }
        }
    }
}
