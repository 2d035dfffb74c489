/*
 * Renders the movies section as a lazy list item: a header showing the full movie count that opens
 * the Movies page, then a poster row of at most the first ten movies.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class HomeMoviesItem(private val movies: List<Channel>, private val onOpenPage: (String) -> Unit, private val onPlay: (Channel) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader("Latest Movies", movies.size) { onOpenPage("Movies") }
        Spacer(modifier = Modifier.height(8.dp))
        HomePosterRow(movies.take(10), "No movie packages yet", onPlay)
    }
}
