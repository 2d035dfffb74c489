/*
 * Shows a searchable list of channels for one section, filtered by kind and by the hide rules in
 * ContentControlStore. The visible list feeds a background search that restarts whenever the query
 * or that list changes. After the first finished search, the screen scrolls to and focuses the
 * last played result if it is still present, and otherwise focuses the search field. Tapping a
 * result records its identity and hands the channel to onPlay.
 */
package com.cymevia.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.withFrameNanos
import kotlin.text.isBlank

const val MULTI_ENABLED = "multi_playlist_enabled_v1"
const val MULTI_IDS = "multi_playlist_ids_v1"

@Composable
fun MultiCatalogScreen(entries: List<Channel>, section: String, controls: ContentControlStore, onPlay: (Channel) -> Unit) {
    // Joins four fields with "|", so a result is matched only when source, URL, name and group all
    // agree.
    fun identity(channel: Channel) = listOf(channel.sourceId, channel.url, channel.name, channel.group).joinToString("|")
    // Series is checked before Movies, so a channel that passes both checks counts as Series.
    fun kind(channel: Channel): String = if (isSeries(channel)) "Series" else if (isMovie(channel)) "Movies" else "Live"
    // Keyed by section, so each section keeps its own query and last played item across
    // recreation.
    var query by rememberSaveable(section) { mutableStateOf("") }
    var lastResult by rememberSaveable(section) { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var restoreEntryFocus by remember { mutableStateOf(true) }
    val queryFocus = remember { FocusRequester() }
    val resultFocus = remember { FocusRequester() }
    val resultState = rememberLazyListState()
    // Recomputed when section, entries or controls change; "All" skips only the section check, not
    // the hide rules.
    val visible = remember(section, entries, controls) { derivedStateOf {
        entries.filter { item ->
            val kind = kind(item)
            (section == "All" || section == kind) && !controls.isHidden(kind, "Group", item.group) && !controls.isHidden(kind, "Item", item.url)
        }
    } }
    LaunchedEffect(query, visible.value) {
        searching = true; results = withContext(Dispatchers.Default) {
            // For "rock  live" the terms are ["rock", "live"], and both must appear, ignoring
            // case, in "name group"; a blank query gives no terms, so every visible channel
            // matches.
            val terms = query.split(' ').filter { it.isNotBlank() }
            visible.value.filter { channel ->
                val text = "${channel.name} ${channel.group}"
                terms.all { text.contains(it, true) }
            }
        }
        searching = false
        // Focus is restored only once, after the first search; later query edits leave focus
        // alone.
        if (!restoreEntryFocus) return@LaunchedEffect
        val position = results.indexOfFirst { identity(it) == lastResult }
        if (position >= 0) resultState.scrollToItem(position)
        // Waits one frame so the item scrolled into view is composed before its focus requester is
        // used.
        withFrameNanos {}
        // Focus requesters may not be attached yet; ignore failures.
        try { if (position >= 0) resultFocus.requestFocus() else queryFocus.requestFocus() } catch (_: Throwable) {}
        restoreEntryFocus = false
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Search all selected playlists", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().focusRequester(queryFocus), label = { Text("Search") }, singleLine = true)
        if (searching) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), state = resultState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank query shows an empty list, even though results then holds every visible
            // channel.
            if (query.isBlank()) item {} else {
                // The index is added because two channels can share an identity, and lazy keys
                // must be unique.
                itemsIndexed(results, key = { index, item -> identity(item) + "|" + index }) { _, item ->
                    val itemModifier = if (identity(item) == lastResult) Modifier.focusRequester(resultFocus) else Modifier
                    Text(item.name, itemModifier.clickable { lastResult = identity(item); onPlay(item) })
                }
                if (results.isEmpty() && !searching) item {}
            }
        }
    }
}
