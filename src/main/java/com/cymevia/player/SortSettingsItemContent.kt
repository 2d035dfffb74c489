/*
 * Draws one sortable row of a lazy list: the entry's label, cut to a single line, beside up and
 * down buttons. Each button builds a ManageTarget from the row's key and label plus the fixed
 * level and peer list. It then passes that target to the shared ContentControlStore's move, with a
 * step of -1 or 1.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class SortSettingsItemContent(
    private val entries: List<Pair<String, String>>,
    private val controls: ContentControlStore,
    private val mode: String,
    private val section: String,
    private val level: String,
    private val peers: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry pairs a key with its displayed label; an index outside entries throws.
        val (key, label) = entries[index]
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF202123), RoundedCornerShape(9.dp)).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(start = 10.dp),
            )
            // Sorting favorite live channels moves entries within the live favorites group instead of the section.
            val targetGroup = if (mode == "Favorite Live Channels Sort") "LiveFavorites" else section
            // The click lambda is rebuilt only when one of the remembered inputs changes.
            // targetGroup is derived from mode and section, and both of those are among the keys.
            SettingsFocusItem(
                "↑",
                Modifier.width(51.dp).height(39.dp),
                onClick = remember(controls, mode, section, level, key, label, peers) {
                    { controls.move(ManageTarget(targetGroup, level, key, label, peers), -1) }
                },
            )
            Spacer(Modifier.width(5.dp))
            // This button builds the same target as the up button, but moves by 1 instead of -1.
            SettingsFocusItem(
                "↓",
                Modifier.width(51.dp).height(39.dp),
                onClick = remember(controls, mode, section, level, key, label, peers) {
                    { controls.move(ManageTarget(targetGroup, level, key, label, peers), 1) }
                },
            )
        }
    }
}
