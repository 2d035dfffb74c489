/*
 * Callable action that applies a category choice through liveTvChooseCategory, then moves focus
 * back to the category row in a coroutine on the given scope.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveTvCategorySelect(
    private val group: String,
    private val categoryFocusScope: CoroutineScope,
    private val treeByKey: kotlin.collections.Map<String, PlaylistCategoryRow>,
    private val onCategory: (String) -> Unit,
    private val expandedSources: MutableState<ArrayList<String>>,
    private val categoryRowFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        liveTvChooseCategory(treeByKey, onCategory, expandedSources, group)
        categoryFocusScope.launch {
            // Suspends until the next frame so the focus request runs after the current frame;
            // runCatching drops any failure.
            withFrameNanos { }
            runCatching { categoryRowFocus.requestFocus() }
        }
    }
}
