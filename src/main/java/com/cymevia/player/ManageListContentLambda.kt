package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Keeps every argument of manageListContent so it can be called again with the same values. The
 * LazyListState and FocusRequester are shared by reference, not copied.
 */
class ManageListContentLambda(
    val items: List<*>,
    val selected: Set<*>,
    val onSelect: Function1<Any?, Unit>,
    val onDismiss: Function1<Any?, Unit>,
    val modifier: Modifier,
    val title: String,
    val listState: LazyListState,
    val focus: FocusRequester,
    val onFocus: Function1<Any?, Unit>,
    val onLoad: Function1<Any?, Unit>,
    val spacing: Dp,
    val hint: String,
    val expanded: Boolean,
    val target: ManageTarget,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Four Function1<Any?, Unit> callbacks are adjacent, and a swap here still compiles. Keep this
     * list aligned with the target's parameters.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        manageListContent(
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
            this.target,
            this.firstFlags,
            this.secondFlags,
            this.thirdFlags,
            composer,
            force
        )
}
