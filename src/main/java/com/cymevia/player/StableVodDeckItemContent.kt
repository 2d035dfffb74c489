/*
 * Builds the item content for the deck's saved-row list. deckRowItem's lambda ignores the row it
 * is given and looks the row up by index in the captured list, so that list must be the one the
 * lazy list shows. The row whose media key matches the target gets the entry FocusRequester.
 * Focusing a row reports its key.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class StableVodDeckItemContent(
    private val items: List<VodSavedRow>,
    private val target: String,
    private val entryFocus: FocusRequester,
    private val focusedKey: (String) -> Unit,
    private val onInteract: () -> Unit,
    private val current: Channel?,
    private val onClose: () -> Unit,
    private val binding: VodBrowseBinding
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        val key = mediaItemKey(row.item)
        // Only the matching row is attached to entryFocus, which scrollToSavedRow later focuses.
        val focusModifier = if (key == target) Modifier.focusRequester(entryFocus) else Modifier
        val onFocus = {
            focusedKey(key)
            onInteract()
        }
        // If the current channel already plays this row's media from the same source, activation
        // closes the deck instead of restarting playback.
        val onActivate = {
            onInteract()
            val active = current
            if (active == null || !sameSourceMedia(active.sourceId, active.url, row.item)) binding.play(row.item)
            else onClose()
        }
        VodSavedItem(row, focusModifier, onFocus, onActivate)
    }
}

/** Item content of the deck's saved-row list: each row is drawn by [StableVodDeckItemContent]. */
internal fun deckRowItem(
    rows: List<VodSavedRow>,
    activeKey: String?,
    selectedFocus: FocusRequester,
    setActiveKey: (String) -> Unit,
    onInteract: () -> Unit,
    current: Channel?,
    onClose: () -> Unit,
    binding: VodBrowseBinding,
): @Composable LazyItemScope.(Int, VodSavedRow) -> Unit {
    val content = StableVodDeckItemContent(rows, activeKey.orEmpty(), selectedFocus, setActiveKey, onInteract, current, onClose, binding)
    return { index, _ -> content(this, index) }
}
