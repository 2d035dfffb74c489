/*
 * Draws one category chip of a lazy row: invoking an instance with an index looks up that category
 * name, works out its count and label from the maps given at construction, and shows a FilterChip
 * that passes the name to onCategory when clicked.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class CategoryRowItem(
    private val categoryItems: List<String>,
    private val categoryTreeRows: Map<String, PlaylistCategoryRow>,
    private val specialCategoryCounts: Map<String, Int>,
    private val source: List<Channel>,
    private val allLabel: String,
    private val active: String,
    private val onCategory: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val value = categoryItems[idx]
        val treeRow = categoryTreeRows[value]
        // A special count wins, then the tree row's count; otherwise "All" counts every channel in
        // source and any other name counts channels whose group equals it, so three channels in
        // group "News" give 3.
        val count = specialCategoryCounts[value]
            ?: treeRow?.count
            ?: if (value == "All") source.size else source.count { it.group == value }
        val label = when {
            value == "All" -> allLabel
            value in specialCategoryCounts -> tr(value)
            // A folder's label is prefixed with ▾ when expanded and ▸ when collapsed.
            treeRow != null && treeRow.isFolder ->
                (if (treeRow.expanded) "▾ " else "▸ ") + (treeRow.label)
            treeRow != null -> treeRow.label ?: value
            else -> value
        }
        // The chip is selected when value equals active, and shows the label and count two spaces
        // apart on one clipped line at most 200 dp wide.
        FilterChip(
            selected = active == value,
            onClick = { onCategory(value) },
            label = {
                Text(
                    "$label  $count",
                    modifier = Modifier.widthIn(max = 200.dp).scrollingName(),
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
            },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Panel,
                labelColor = Color.White,
                selectedContainerColor = Gold,
                selectedLabelColor = Black,
            ),
        )
    }
}
