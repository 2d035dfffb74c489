/*
 * Draws one row of a lazy list of saved sources: a focusable checkbox area with the item's name,
 * plus a compact menu button. The class holds the list, the checked ids and the loading flag. Each
 * invoke call finds its item by index and reports toggles and menu taps back by that index through
 * the two callbacks. While loading, the checkbox area can neither take focus nor toggle, and the
 * menu button is given !loading.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The checked set is matched against each item's id, so items that share an id always show the
 * same checked state.
 */
internal class SourceSelectionItemContent(
    private val items: List<SavedSource>,
    private val checked: Set<String>,
    private val loading: Boolean,
    private val onToggle: (Int) -> Unit,
    private val onMenu: (Int) -> Unit
) {
    /**
     * Callbacks pass the index, not the id, so the caller must read it against the same list given
     * here.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Starts false on each new composition of the row, so a fresh row draws the thin 0.7dp
        // border at 0.40 alpha.
        val focused = remember { mutableStateOf(false) }
        Row(
            Modifier
                .fillMaxWidth()
                .height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Checkbox row: highlighted when focused, tinted when checked
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("source_${item.id}")
                    .onFocusChanged { focused.value = it.hasFocus }
                    .border(
                        if (focused.value) 1.5.dp else 0.7.dp,
                        dashGold.copy(alpha = if (focused.value) 1f else 0.40f),
                        RoundedCornerShape(5.dp)
                    )
                    .background(
                        when {
                            // Focus is tested first, so a focused checked row gets 0.22 alpha, not
                            // 0.12.
                            focused.value -> dashGold.copy(alpha = .22f)
                            item.id in checked -> dashGold.copy(alpha = .12f)
                            else -> Color.Transparent
                        }
                    )
                    .focusProperties { canFocus = !loading }
                    .toggleable(
                        value = item.id in checked,
                        enabled = !loading,
                        role = Role.Checkbox,
                        onValueChange = { onToggle(index) }
                    )
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The glyph uses the same membership test as toggleable, so the shown state and
                // the checkbox semantics agree.
                Text(if (item.id in checked) "☑" else "☐", color = dashGold, fontSize = 15.sp)
                Spacer(Modifier.width(7.dp))
                // One line with an ellipsis keeps long names from growing past the fixed 28dp row
                // height.
                Text(
                    item.name,
                    color = Color.White,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The fixed 25dp width leaves all remaining width to the weighted checkbox area.
            CompactAction(
                "⋮",
                Modifier
                    .width(25.dp)
                    .height(28.dp)
                    .testTag("source_menu_${item.id}"),
                !loading
            ) { onMenu(index) }
        }
    }
}
