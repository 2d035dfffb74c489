/*
 * Acts as a no-argument callback that applies a category choice through liveTvChooseCategory, then
 * launches a coroutine on the given scope that waits one frame and focuses the category row.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CategoryChooser(
    private val group: String,
    private val categoryFocusScope: CoroutineScope,
    private val treeByKey: Map<String, PlaylistCategoryRow>,
    private val onCategory: (String) -> Unit,
    private val expandedSources: MutableState<ArrayList<String>>,
    private val categoryRowFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        liveTvChooseCategory(treeByKey, onCategory, expandedSources, group)
        categoryFocusScope.launch {
            // Wait one frame so the category row exists before focusing it.
            withFrameNanos { }
            // Any exception from requestFocus is caught and dropped, so focusing is best-effort.
            runCatching { categoryRowFocus.requestFocus() }
        }
    }
}
