/*
 * ManageListItemsLambda holds fourteen values; invoked with a LazyListScope, it passes them plus
 * that scope to manageListItems. That function adds one lazy item per channel. Each item builds a
 * ChannelListItemContent over the whole channel list and calls it with its LazyItemScope and
 * index, so the row content picks its own channel by position.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

/**
 * The fields reach manageListItems by position, whatever their names: columns becomes rowKeys, tag
 * selectedUrl, expanded compactPhone, selected favorites and enabled showSourceLabels.
 */
class ManageListItemsLambda(
    val rows: List<Channel>,
    val columns: List<String>,
    val tag: String,
    val hint: String?,
    val target: ManageTarget?,
    val padding: Dp?,
    val expanded: Boolean,
    val focus: FocusRequester?,
    val onFocus: suspend () -> Unit,
    val scope: CoroutineScope,
    val onScroll: ((Channel) -> Unit)?,
    val onItemClick: (Channel) -> Unit,
    val selected: Set<String>,
    val enabled: Boolean
) : Function1<LazyListScope, Unit> {
    /**
     * onScroll and onItemClick share one type. Their order must match manageListItems, or calls
     * reach the wrong handler.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        manageListItems(
            this.rows,
            this.columns,
            this.tag,
            this.hint,
            this.target,
            this.padding,
            this.expanded,
            this.focus,
            this.onFocus,
            this.scope,
            this.onScroll,
            this.onItemClick,
            this.selected,
            this.enabled,
            listScope
        )
}

/**
 * The rows of the live channel list: one ChannelListItemContent per channel, keyed by its row key
 * (liveQuickRowKeys), so duplicates of a channel keep distinct keys.
 */
internal fun manageListItems(
    channels: List<Channel>,
    rowKeys: List<String>,
    selectedUrl: String,
    selectedSourceId: String?,
    managedItem: ManageTarget?,
    rowHeight: Dp?,
    compactPhone: Boolean,
    activeFocusRequester: FocusRequester?,
    onNavigateToBouquet: suspend () -> Unit,
    navigationScope: CoroutineScope,
    onManage: ((Channel) -> Unit)?,
    onSelect: (Channel) -> Unit,
    favorites: Set<String>,
    showSourceLabels: Boolean,
    listScope: LazyListScope
) {
    // The key lambda reads rowKeys by index, so rowKeys needs at least channels.size entries.
    // Compose rejects a key used twice in one list. For example, three channels with keys a, b and
    // c put item 1 under key b.
    listScope.items(channels.size, key = { rowKeys[it] }) { index ->
        ChannelListItemContent(
            channels, selectedUrl, selectedSourceId, managedItem, rowHeight, compactPhone, activeFocusRequester,
            onNavigateToBouquet, navigationScope, onManage, onSelect, favorites, showSourceLabels
        )(this, index)
    }
}
