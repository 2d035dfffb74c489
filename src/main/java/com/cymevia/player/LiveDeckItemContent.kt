/*
 * Renders one row of a live deck list by looking the row up by index, deciding whether it is the
 * playing channel, and passing label, logo, number, folder flag and count to LiveDeckItem. Only
 * the row whose key equals focusKey gets the shared entry focus requester. The focus and click
 * handler objects are built inside remember, so each is rebuilt only when one of its listed inputs
 * changes.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** Builds one deck row's content lambda, closing it over the shared per-row state. */
internal class LiveDeckItemContent(
    private val items: List<LiveDeckRow>,
    private val current: Channel?,
    private val focusKey: String?,
    private val entryFocus: FocusRequester,
    private val rememberedFocusKey: MutableState<String?>,
    private val onInteract: () -> Unit,
    private val level: LiveListLevel,
    private val onNavigation: (LiveNavigation) -> Unit,
    private val navigation: LiveNavigation,
    private val binding: LiveBrowseBinding,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items; the caller passes indices from itemsIndexed
        // over the same list.
        val row = items[index]
        val channel = row.channel
        // Folder rows have no channel, so they are never selected; channel rows match on the
        // current channel's url and source id.
        val selected = channel != null &&
            liveSameChannel(current?.url, current?.sourceId, channel.url, channel.sourceId)
        // Only the matching row attaches entryFocus, so the requester points at one node at most;
        // every other row gets a plain Modifier.
        val focusModifier =
            if (row.key == focusKey) Modifier.focusRequester(entryFocus)
            else Modifier
        // Rebuilt only when the remembered key holder, the row or onInteract changes.
        val remember = remember(rememberedFocusKey, row, onInteract) {
            StableLiveDeckRowFocus(row, onInteract, rememberedFocusKey)
        }
        val openRow = remember(
            onInteract,
            level,
            onNavigation,
            navigation,
            row,
            binding,
            channel,
            selected,
            onClose
        ) {
            StableLiveDeckRowAction(
                onInteract,
                level,
                onNavigation,
                navigation,
                row,
                binding,
                channel,
                selected,
                onClose
            )
        }
        LiveDeckItem(
            label = row.name,
            imageUrl = row.logo,
            number = if (channel != null) index + 1 else null,
            selected = selected,
            isFolder = channel == null,
            count = row.count,
            modifier = focusModifier,
            onInteract = remember,
            onClick = openRow
        )
    }
}
