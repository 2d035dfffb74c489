package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sort modes of the live, movie and series lists; "Source order" keeps the provider's order.
val mediaSortModes = listOf("Source order", "Order by name", "Order by date added", "Order by rating")

/**
 * Sorts the items by the given mode. "Source order" and any unknown mode return the same list
 * instance; the sorts are stable, so ties keep the provider's order.
 */
internal fun sortedMedia(items: List<Channel>, sort: String): List<Channel> = when (sort) {
    "Order by name" -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name.trim() })
    // Newest first; items without a numeric added time go last.
    "Order by date added" -> items.sortedByDescending { it.added.trim().toLongOrNull() ?: Long.MIN_VALUE }
    // Best rated first; unrated items go last.
    "Order by rating" -> items.sortedByDescending { it.rating ?: Double.NEGATIVE_INFINITY }
    else -> items
}

/**
 * Sets the sort mode of one content type ("Live", "Movies" or "Series") and stores it. Choosing
 * "Source order" also drops the saved manual order of that section, so the provider's order shows.
 */
internal fun updateSortMode(
    controlStore: ContentControlStore,
    prefs: SharedPreferences,
    liveSortMode: MutableState<String>,
    moviesSortMode: MutableState<String>,
    seriesSortMode: MutableState<String>,
    contentType: String,
    mode: String,
) {
    val state = when (contentType) {
        "Live" -> liveSortMode
        "Series" -> seriesSortMode
        else -> moviesSortMode
    }
    state.value = mode
    prefs.edit().putString(sortModePreference(contentType), mode).apply()
    if (mode == "Source order") controlStore.resetSourceOrder(contentType)
}

/** Preference key of a content type's sort mode: "live_sort_mode", "movies_sort_mode", "series_sort_mode". */
internal fun sortModePreference(contentType: String): String = "${contentType.lowercase()}_sort_mode"

// Sort button of the browse toolbars: shows the current mode and opens the list of modes.
@Composable
fun MediaSortPicker(sortMode: String, onSortChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val gold = Color(0xFFFFC34D)
    Box {
        Surface(
            onClick = { open = true },
            modifier = Modifier.height(36.dp).onFocusChanged { focused = it.hasFocus }.testTag("media_sort"),
            shape = RoundedCornerShape(7.dp),
            color = if (focused) gold else Color.Transparent,
            border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else gold.copy(alpha = 0.5f))
        ) {
            Row(
                Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.AutoMirrored.Filled.Sort, null, Modifier.size(19.dp), tint = if (focused) Color.Black else gold)
                Text(tr(sortMode), color = if (focused) Color.Black else Color.White, fontSize = 12.sp, maxLines = 1)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            mediaSortModes.forEach { mode ->
                DropdownMenuItem(
                    text = { Text(tr(mode), fontWeight = if (mode == sortMode) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        open = false
                        if (mode != sortMode) onSortChange(mode)
                    },
                    modifier = Modifier.testTag("media_sort_$mode"),
                    leadingIcon = { if (mode == sortMode) Icon(Icons.Filled.Check, null, tint = gold) }
                )
            }
        }
    }
}
