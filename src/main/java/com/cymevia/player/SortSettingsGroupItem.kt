/*
 * Renders one group name from a lazy list as a full-width focusable row. Clicking the row hands
 * that group to a SortSettingsGroupChoice that is bound to the shared chosen-group state.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SortSettingsGroupItem(
    private val items: List<Any?>,
    private val chosenGroupState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry is cast to String, so the list must hold only strings; any other value throws
        // ClassCastException.
        val group = items[index] as String
        SettingsFocusItem(
            text = group,
            modifier = Modifier.fillMaxWidth().height(45.dp),
            onClick = remember(chosenGroupState, group) { SortSettingsGroupChoice(group, chosenGroupState) },
        )
    }
}
