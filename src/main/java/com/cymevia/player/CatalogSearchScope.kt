/*
 * Builds the searchable sources from a loaded poster index, narrows channel lists to a chosen set
 * of sources, decides when live source labels show, and offers a dialog for picking sources. A
 * selection is a nullable collection of ids in which null means every source. The picker reports
 * null when every listed source is ticked and an ordered id list otherwise, which
 * filterSearchSources accepts directly. Unapplied choices live only in the dialog's local draft
 * state.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Search sources of the loaded index, named from saved folders, then from entries, then by id. */
internal fun catalogSearchSources(
    index: PosterBrowseIndex,
    folders: List<SavedSource>
): List<SearchSource> =
    index.sourceGroups.keys.map { id ->
        SearchSource(id, folders.firstOrNull { it.id == id }?.name ?: index.entries.firstOrNull { it.sourceId == id }?.sourceName ?: id)
    }

/** Keeps only entries from the selected sources; a null selection keeps everything. */
internal fun filterSearchSources(
    entries: List<Channel>,
    sourceIds: Collection<String>?
): List<Channel> {
    // A null selection returns the same list unfiltered; an empty collection is not null and
    // filters everything out.
    if (sourceIds == null) return entries
    // Converting to a set keeps each per-entry membership check constant-time instead of scanning
    // the collection once per channel.
    val selected = sourceIds.toSet()
    return entries.filter { it.sourceId in selected }
}

/**
 * True for the exact categories "Favorite" or "History", or when the query has any non-whitespace
 * character; for example, category "Movies" with query "  " gives false.
 */
internal fun showLiveSourceLabels(category: String, query: String): Boolean =
    category in listOf("Favorite", "History") || query.isNotBlank()

/** Multi-source picker. Closing without Apply changes nothing. */
@Composable
internal fun CatalogSourcePicker(
    sources: List<SearchSource>,
    selected: Collection<String>?,
    onChange: (List<String>?) -> Unit
) {
    // The open flag survives recomposition, and the dialog below is composed only while it is
    // true.
    var open by remember { mutableStateOf(false) }
    TextButton(
        onClick = { open = true },
        modifier = Modifier.testTag("search_sources"),
        enabled = sources.isNotEmpty()
    ) { Text("Sources: ${selected?.size?.toString() ?: "All"}", color = Color(0xFFFFC34D), maxLines = 1) }
    // Returning here drops the dialog and its remembered draft from composition, so each opening
    // reseeds the draft from the current selection; this is how closing without Apply discards
    // changes.
    if (!open) return
    // A null selection seeds the draft with every source id, so all boxes start ticked.
    var pending by remember { mutableStateOf(selected?.toSet() ?: sources.map { it.id }.toSet()) }
    Dialog(onDismissRequest = { open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // BoxWithConstraints supplies maxHeight so the panel never grows taller than the padded
        // window.
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), Alignment.Center) {
            Column(
                Modifier.widthIn(max = 420.dp).fillMaxWidth().heightIn(max = maxHeight)
                    .background(Color(0xF219191D), RoundedCornerShape(12.dp))
                    .border(1.dp, Color(0xFFFFC34D), RoundedCornerShape(12.dp)).padding(12.dp)
            ) {
                Text("Search sources", color = Color(0xFFFFC34D), style = MaterialTheme.typography.titleMedium)
                Text("Choose one or more loaded sources", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                // Weight with fill = false lets the list shrink to its content, but scroll once it
                // is tall, keeping the title and buttons visible.
                LazyColumn(
                    Modifier.weight(1f, fill = false).padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Source ids serve as item keys, so they must be unique within the list.
                    items(sources.size, key = { sources[it].id }) { i ->
                        val source = sources[i]; val checked = source.id in pending
                        // The whole row handles toggling and focus, while the checkbox has no
                        // handler of its own and only shows the state.
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("search_source_${source.id}")
                                .focusProperties { canFocus = true }.toggleable(checked, onValueChange = {
                                    pending = if (it) pending + source.id else pending - source.id
                                }, role = Role.Checkbox),
                            verticalAlignment = Alignment.CenterVertically
                        ) { Checkbox(checked, onCheckedChange = null); Text(source.name, color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1) }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // All only resets the draft to every id; nothing is reported until Apply.
                    TextButton({ pending = sources.map { it.id }.toSet() }, modifier = Modifier.testTag("search_sources_all")) { Text("All") }
                    TextButton({ open = false }) { Text("Cancel") }
                    TextButton({
                        // Ids are emitted in source order and restricted to listed sources. For
                        // example, sources a, b, c with draft {c, a, x} give [a, c]. Apply is
                        // disabled on an empty draft, so an empty list is never reported.
                        onChange(when {
                            sources.all { it.id in pending } -> null // covers empty catalog
                            else -> sources.filter { it.id in pending }.map { it.id }
                        }); open = false
                    }, enabled = pending.isNotEmpty(), modifier = Modifier.testTag("search_sources_apply")) { Text("Apply") }
                }
            }
        }
    }
}
