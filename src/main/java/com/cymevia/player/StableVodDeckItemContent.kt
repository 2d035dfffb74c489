package com.cymevia.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class StableVodDeckItemContent(
    private val items: List<VodSavedRow>,
    private val target: String,
    private val entryFocus: FocusRequester,
    private val focusedKey: MutableState<String>,
    private val onInteract: () -> Unit,
    private val current: Channel?,
    private val onClose: () -> Unit,
    private val binding: VodBrowseBinding
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        val key = mediaItemKey(row.item)
        // Only the row whose key equals target attaches entryFocus, so scrollToSavedRow's focus
        // request lands on that row.
        val focusModifier = if (key == target) Modifier.focusRequester(entryFocus) else Modifier
        val onFocus = {
            focusedKey.value = key
            onInteract()
        }
        // onInteract runs before either branch.
        val onActivate = {
            onInteract()
            val active = current
            if (active == null || !sameSourceMedia(active.sourceId, active.url, row.item)) binding.play(row.item)
            else onClose()
        }
        VodSavedItem(row, focusModifier, onFocus, onActivate)
    }
}
