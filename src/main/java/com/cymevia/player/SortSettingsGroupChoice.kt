package com.cymevia.player

import androidx.compose.runtime.MutableState

// Selects this group in the sort settings dialog.
internal class SortSettingsGroupChoice(
    private val group: String,
    private val chosenGroup: MutableState<String?>,
) : () -> Unit {
    /**
     * Setting the group that is already chosen leaves the state equal and triggers no
     * recomposition.
     */
    override fun invoke() {
        chosenGroup.value = group
    }
}
