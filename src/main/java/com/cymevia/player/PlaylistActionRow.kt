/*
 * Renders a row of four equally weighted buttons that act on playlist state owned by the caller:
 * All and Clear rewrite the checked id set, Apply hands the checked sources on through
 * applyChecked, and Edit opens one source for editing through editSource. Every value is passed in
 * as MutableState, so writes here recompose the caller's screen. Apply and Edit are linked as left
 * and right focus neighbours for key navigation.
 */
package com.cymevia.player

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.PlaylistActionRow(
    loading: Boolean,
    loadSelectedFocus: FocusRequester,
    onApplySources: (List<SavedSource>) -> Unit,
    editSelectedFocus: FocusRequester,
    managedPlaylistMessage: String,
    scope: CoroutineScope,
    pageScroll: ScrollState,
    sources: MutableState<List<SavedSource>>,
    checkedIds: MutableState<Set<String>>,
    pendingTest: MutableState<Boolean>,
    submissionPending: MutableState<Boolean>,
    localMessage: MutableState<String>,
    selectedSourceIndex: MutableIntState,
    editingIndex: MutableIntState,
    playlistName: MutableState<String>,
    host: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<String>,
    localText: MutableState<String?>,
    playlistNameFocus: FocusRequester,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Replaces the checked set with the id of every source; ids shared by several sources
        // collapse into one entry of the set.
        DashboardButton(
            label = "All",
            enabled = !loading,
            onClick = { checkedIds.value = sources.value.map { it.id }.toSet() },
            modifier = Modifier.weight(1f),
        )
        DashboardButton(
            label = "Clear",
            enabled = !loading,
            onClick = { checkedIds.value = emptySet() },
            modifier = Modifier.weight(1f),
        )
        // Enabled whenever the list is non-empty, but the click itself is ignored while loading,
        // while a test is pending or while an earlier submission is still pending.
        DashboardButton(
            label = "Apply",
            enabled = sources.value.isNotEmpty(),
            modifier = Modifier
                .weight(1f)
                .focusRequester(loadSelectedFocus)
                .focusProperties { right = editSelectedFocus },
            onClick = {
                if (!loading && !pendingTest.value && !submissionPending.value) {
                    // Set before applyChecked so that a repeated click during the same submission
                    // fails the guard above and does nothing.
                    submissionPending.value = true
                    applyChecked(onApplySources, sources, checkedIds)
                    localMessage.value = "Applying selected playlists…"
                }
            },
        )
        // Only enabled with at least one source, so the fallback index 0 always exists; with three
        // sources and a stored selection of 5, source 0 is edited.
        DashboardButton(
            label = "Edit",
            enabled = sources.value.isNotEmpty() && !loading,
            modifier = Modifier
                .weight(1f)
                .focusRequester(editSelectedFocus)
                .focusProperties { left = loadSelectedFocus },
            onClick = {
                val selectedIndex = selectedSourceIndex.intValue
                // Falls back to the first source when the selection is out of range.
                val index = selectedIndex.takeIf { it in sources.value.indices }
                editSource(managedPlaylistMessage, scope, sources, localMessage, selectedSourceIndex, editingIndex, playlistName, host, username, password, mode, localText, pageScroll, playlistNameFocus, index ?: 0)
            },
        )
    }
}
