package com.cymevia.player

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Stores the section inputs so sectionListItems can fill a lazy list. The LazyListScope comes with
 * each call and is passed last.
 */
class SectionListItemsLambda(
    val rows: List<*>,
    val labels: Map<*, *>,
    val counts: Map<*, *>,
    val sections: List<*>,
    val title: String,
    val subtitle: String,
    val onSelect: Function1<Any?, Unit>
) : Function1<LazyListScope, Unit> {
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
