package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the list inputs so manageListItems can be applied as lazy list content. The LazyListScope
 * arrives with each call and is passed last.
 */
class ManageListItemsLambda(
    val rows: List<*>,
    val columns: List<*>,
    val tag: String,
    val hint: String,
    val target: ManageTarget,
    val padding: Dp,
    val expanded: Boolean,
    val focus: FocusRequester,
    val onFocus: Function1<Any?, Unit>,
    val scope: CoroutineScope,
    val onScroll: Function1<Any?, Unit>,
    val onItemClick: Function1<Any?, Unit>,
    val selected: Set<*>,
    val enabled: Boolean
) : Function1<LazyListScope, Unit> {
    /**
     * onFocus, onScroll and onItemClick share one type. Their order must match manageListItems, or
     * calls reach the wrong handler.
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
