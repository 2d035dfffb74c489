/*
 * Renders the series section as a lazy list item: a header showing the full series count that
 * opens the Series page, then a poster row of at most the first ten series.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class HomeSeriesItem(private val series: List<Channel>, private val onOpenPage: (String) -> Unit, private val onPlay: (Channel) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("Latest Series", series.size) { onOpenPage("Series") }
        Spacer(modifier = Modifier.height(8.dp))
        HomePosterRow(series.take(10), "No series packages yet", onPlay)
    }
}
