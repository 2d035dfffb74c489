/*
 * Draws the live-channel sort picker as a bordered dark card with a gold title and one row for
 * each mode in mediaSortModes, each label passed through tr. The row whose mode equals
 * liveSortMode shows as selected. Clicking a row calls updateSortMode with content type "Live" and
 * all three sort states, then sets activeSortScreen to null.
 */
package com.cymevia.player

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun liveSortSettings(controlStore: ContentControlStore, prefs: SharedPreferences, liveSortMode: MutableState<String>, moviesSortMode: MutableState<String>, seriesSortMode: MutableState<String>, activeSortScreen: MutableState<String?>): Unit {
    // Padding comes last, so it insets the content inside the border and background. Both of those
    // use the same 14dp corners, so the fill lines up with the outline.
    val modifier = Modifier
        .widthIn(max = 390.dp)
        .border(1.dp, Gold, RoundedCornerShape(14.dp))
        .background(Color(0xFF141414), RoundedCornerShape(14.dp))
        .padding(14.dp)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(7.dp), content = {
        Text(
            text = tr("Live Channel Sort"),
            color = Gold,
            fontWeight = FontWeight.Bold
        )
        for (mode in mediaSortModes) {
            val label = tr(mode)
            val selected = liveSortMode.value == mode
            val itemModifier: Modifier = Modifier.fillMaxWidth().height(45.dp)
            // The handler is rebuilt only when controlStore, prefs or mode change, so each row
            // keeps a stable lambda across recompositions.
            val onItemClick: () -> Unit = remember(
                controlStore,
                prefs,
                mode
            ) {
                {
                    // All three sort states go in even though only "Live" is being changed, which
                    // leaves it to updateSortMode to pick the state that matches contentType.
                    updateSortMode(
                        controlStore = controlStore,
                        prefs = prefs,
                        liveSortMode = liveSortMode,
                        moviesSortMode = moviesSortMode,
                        seriesSortMode = seriesSortMode,
                        contentType = "Live",
                        mode = mode
                    )
                    // The sort is saved before activeSortScreen is cleared, so the chosen mode is
                    // already stored when the screen changes.
                    activeSortScreen.value = null
                }
            }
            SettingsFocusItem(
                text = label,
                modifier = itemModifier,
                selected = selected,
                onClick = onItemClick
            )
        }
    })
}
