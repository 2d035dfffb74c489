/*
 * Builds one sort dialog from a mode label. The mode picks a section, which filters channels with
 * isSeries and isMovie, and a level: Group for category sorts or Item for favorites. controlStore
 * then orders the entries under a key built from both. Each row is drawn by
 * SortSettingsItemContent, which gets the ordered entries and the unordered keys as peers. The
 * live sort mode returns early and skips all of this.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The sort screen named by a settings label. "Live Channel Sort" picks the live sort mode; the
 * category sorts move the Live, VOD or Series categories, and "Favorite Live Channels Sort" moves
 * the favorite live channels, each with ↑ and ↓ into control_order_v1. Closing clears
 * activeSortScreen.
 */
@Composable
internal fun SortSettingsDialog(
    mode: String,
    controlStore: ContentControlStore,
    prefs: SharedPreferences,
    channels: List<Channel>,
    favorites: Set<String>,
    liveSortMode: MutableState<String>,
    moviesSortMode: MutableState<String>,
    seriesSortMode: MutableState<String>,
    activeSortScreen: MutableState<String?>
) {
    // The dismiss request clears activeSortScreen, as the Close item does, so the caller stops
    // showing this dialog.
    CompactAppDialog(designHeight = 470f, onDismissRequest = { activeSortScreen.value = null }) {
        if (mode == "Live Channel Sort") {
            liveSortSettings(controlStore, prefs, liveSortMode, moviesSortMode, seriesSortMode, activeSortScreen)
            // Returns from the dialog content lambda only, so none of the list below is built for
            // this mode.
            return@CompactAppDialog
        }
        // Any other mode, including the favorites mode, uses the Live section.
        val section = when (mode) {
            "VOD Category Sort" -> "Movies"
            "Series Category Sort" -> "Series"
            else -> "Live"
        }
        // Series is tested first, so an item that is both series and movie counts only as Series.
        // Live takes whatever is neither.
        val sectionItems = channels.filter {
            when (section) {
                "Series" -> it.isSeries()
                "Movies" -> !it.isSeries() && it.isMovie()
                else -> !it.isSeries() && !it.isMovie()
            }
        }
        val favoritesSort = mode == "Favorite Live Channels Sort"
        val level = if (favoritesSort) "Item" else "Group"
        // Each entry is (key passed to move, label shown); favorites are keyed by URL.
        val named = if (favoritesSort) {
            // Only the section's saved favorites are kept, one per URL. With a repeated URL, the
            // first item's name is shown.
            sectionItems.filter { isSavedFavorite(it, favorites) }.distinctBy { it.url }.map { it.url to it.name }
        } else {
            // Category sorts use each group name as both key and label.
            providerGroupNames(sectionItems).map { it to it }
        }
        // Keys in the order named lists them, before controlStore reorders them.
        val peers = named.map { it.first }
        // The store key is, for example, LiveFavorites|Item for favorites or Movies|Group for VOD
        // Category Sort. The selector tells ordered that each entry's key is its first value.
        val entries = controlStore.ordered("${if (favoritesSort) "LiveFavorites" else section}|$level", named) { it.first }
        // Height is capped by LocalDialogHeight; the border and the background share the 14dp
        // corner.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .heightIn(max = LocalDialogHeight.current)
                .border(1.dp, Gold, RoundedCornerShape(14.dp))
                .background(Color(0xFF141414), RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(tr(mode), color = Gold, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // With no entries, only this message shows; the LazyColumn below still composes, with
            // no rows.
            if (entries.isEmpty()) Text(tr("No content available"), color = Muted)
            // Weight without fill lets the list shrink to its content, yet keeps it from pushing
            // Close out of the capped column.
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows are keyed by entry key, so a row keeps its state when a move reorders it.
                // LazyColumn needs these keys to be unique.
                items(entries.size, key = { entries[it].first }) { index ->
                    SortSettingsItemContent(entries, controlStore, mode, section, level, peers)(this, index)
                }
            }
            // Closes the same way as a dismiss, by clearing activeSortScreen.
            SettingsFocusItem(tr("Close"), Modifier.fillMaxWidth().height(40.dp)) { activeSortScreen.value = null }
        }
    }
}
