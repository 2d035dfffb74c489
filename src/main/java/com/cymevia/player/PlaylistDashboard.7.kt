package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SourceSelectionList(
    sources: List<SavedSource>,
    checked: Set<String>,
    isSelectable: Boolean,
    modifier: Modifier = Modifier,
    onToggle: (Int) -> Unit,
    onMenu: (Int) -> Unit
) {
    LazyColumn(
        modifier = modifier.testTag("source_list"),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // With no sources, only this hint row is shown.
        if (sources.isEmpty()) {
            item {
                Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                    Text("Add your first source using the fields above.", color = WordFourKTheme.colors.secondaryText, fontSize = 16.sp)
                }
            }
        }
        // Keying by id lets each row's remembered focus state follow its source when the list
        // reorders. Ids must be unique, because Compose rejects duplicate keys in one list.
        itemsIndexed(
            items = sources,
            key = { _, source -> source.id }
        ) { index, source ->
            var isFocused by remember { mutableStateOf(false) }
            // Checked state is looked up by id, but the callbacks report the row's index in the
            // current sources list.
            val isChecked = checked.contains(source.id)
            // Long press and the more button both open the menu, even while selection mode is off.
            SourceCard(
                source = source,
                isChecked = isChecked,
                selectable = isSelectable,
                isFocused = isFocused,
                modifier = Modifier.onFocusChanged { isFocused = it.isFocused },
                // Toggling only applies while selection mode is on.
                onClick = { if (isSelectable) onToggle(index) },
                onLongPress = { 
                    onMenu(index)
                },
                onMore = { 
                    onMenu(index)
                }
            )
        }
    }
}
