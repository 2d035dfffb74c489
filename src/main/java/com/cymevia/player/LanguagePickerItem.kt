/*
 * Draws one row of a language list with two focus targets: the language name and a checkbox beside
 * it. Choosing a language writes its string into the shared pending state, and each row works out
 * whether it is selected by comparing its own string with that value. Rows are matched to their
 * focus requesters by list index, so one FocusRequester per row in each list lets the caller send
 * focus to any row's name or box. Focus changes only restyle the row; only the checkbox changes
 * the selection.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * options, nameRequesters and boxRequesters are all read at the same index, so each must hold an
 * entry for every index passed to Item. pending is shared by every row.
 */
internal class LanguagePickerItem(
    private val options: List<String>,
    private val pending: MutableState<String>,
    private val nameRequesters: List<FocusRequester>,
    private val boxRequesters: List<FocusRequester>
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val lang = options[index]
        // These flags are remembered per row and only change the gold highlight. They are not tied
        // to the selection.
        val nameFocused = remember { mutableStateOf(false) }
        val boxFocused = remember { mutableStateOf(false) }
        // Reading pending.value here means any write to it recomposes the rows. If pending goes
        // from "English" to "French", the English row loses its check and the French row gains it.
        // Options with the same string would both show as selected.
        val isSelected = lang == pending.value
        // The name takes all the width the 38dp checkbox leaves. Right from the name and left from
        // the box keep D-pad focus inside this row.
        Row(
            Modifier.fillMaxWidth().height(43.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clicking the name only moves focus to its checkbox; selection happens there
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .focusRequester(nameRequesters[index])
                    .focusProperties { right = boxRequesters[index] }
                    .onFocusChanged { nameFocused.value = it.isFocused }
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (nameFocused.value) Gold.copy(alpha = 0.38f) else Color.Transparent)
                    .border(
                        if (nameFocused.value) 2.dp else 0.dp,
                        if (nameFocused.value) Gold else Color.Transparent,
                        RoundedCornerShape(7.dp)
                    )
                    .clickable { boxRequesters[index].requestFocus() }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The selected language is shown in semibold. Long names stay on one line and end
                // in an ellipsis so the row keeps its 43dp height.
                Text(
                    lang,
                    color = Color.White,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Clicking here is the only way a row changes pending. Clicking a row that is already
            // selected writes the same value again and changes nothing.
            Box(
                Modifier
                    .size(38.dp)
                    .focusRequester(boxRequesters[index])
                    .focusProperties { left = nameRequesters[index] }
                    .onFocusChanged { boxFocused.value = it.isFocused }
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (boxFocused.value) Gold.copy(alpha = 0.3f) else Color.Transparent)
                    .border(
                        if (boxFocused.value) 2.dp else 0.dp,
                        if (boxFocused.value) Gold else Color.Transparent,
                        RoundedCornerShape(7.dp)
                    )
                    .clickable { pending.value = lang },
                contentAlignment = Alignment.Center
            ) {
                // The inner square gets a gold border and tint when selected and a white border
                // otherwise. Its 22dp size stays inside the 38dp focus box.
                Box(
                    Modifier
                        .size(22.dp)
                        .border(2.dp, if (isSelected) Gold else Color.White, RoundedCornerShape(4.dp))
                        .background(if (isSelected) Gold.copy(alpha = 0.26f) else Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    // The check icon appears only on the row whose string equals pending.
                    if (isSelected) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = "Selected language",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
