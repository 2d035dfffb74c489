/*
 * SectionListItemsLambda holds seven values; invoked with a LazyListScope, it passes them to
 * sectionListItems. That function adds one lazy item per category string, and each item builds a
 * CategoryRowItem over the full inputs and calls it with its scope and index.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListScope

class SectionListItemsLambda(
    val rows: List<String>,
    val labels: Map<String, PlaylistCategoryRow>,
    val counts: Map<String, Int>,
    val sections: List<Channel>,
    val title: String,
    val subtitle: String,
    val onSelect: (String) -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * title and subtitle reach the allLabel and active parameters.
     */
    override fun invoke(listScope: LazyListScope): Unit =
        sectionListItems(
            this.rows,
            this.labels,
            this.counts,
            this.sections,
            this.title,
            this.subtitle,
            this.onSelect,
            listScope
        )
}

/**
 * The chips of the category row: one CategoryRowItem per entry of categoryItems, in order.
 */
internal fun sectionListItems(
    categoryItems: List<String>,
    categoryTreeRows: Map<String, PlaylistCategoryRow>,
    specialCategoryCounts: Map<String, Int>,
    source: List<Channel>,
    allLabel: String,
    active: String,
    onCategory: (String) -> Unit,
    listScope: LazyListScope
) {
    // No key is given, so items are identified by position, and an empty categoryItems adds none.
    listScope.items(categoryItems.size) { idx ->
        CategoryRowItem(categoryItems, categoryTreeRows, specialCategoryCounts, source, allLabel, active, onCategory)(this, idx)
    }
}
