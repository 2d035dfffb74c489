package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Keeps every argument of ChannelList so it can be called again with the same values. The
 * LazyListState and FocusRequester are shared by reference, not copied.
 */
class ManageListContentLambda(
    val items: List<Channel>,
    val selected: Set<String>,
    val onSelect: (Channel) -> Unit,
    val onDismiss: (Channel) -> Unit,
    val modifier: Modifier,
    val title: String?,
    val listState: LazyListState,
    val focus: FocusRequester,
    val onFocus: suspend () -> Unit,
    val onLoad: (Channel) -> Unit,
    val spacing: Dp,
    val hint: String?,
    val expanded: Boolean,
    val target: ManageTarget?
) {
    /**
     * Three (Channel) -> Unit callbacks share one type, and a swap here still compiles. Keep this
     * list aligned with the target's parameters.
     */
    @Composable
    operator fun invoke(): Unit =
        ChannelList(
            this.items,
            this.selected,
            this.onSelect,
            this.onDismiss,
            this.modifier,
            this.title,
            this.listState,
            this.focus,
            this.onFocus,
            this.onLoad,
            this.spacing,
            this.hint,
            this.expanded,
            this.target
        )
}
