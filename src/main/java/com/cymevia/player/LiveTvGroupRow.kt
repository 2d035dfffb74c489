/*
 * Draws and handles one row of the Live TV group column. A row can be a built-in section ("All",
 * "History", "Favorite"), a source folder from treeByKey, or a plain group. liveTvChooseCategory
 * either flips a folder's source id in the expandedSources list or passes the group to onCategory.
 * Each row owns a FocusRequester, and the row that is the focus target also attaches the shared
 * chosenBouquetFocus. A click goes to LiveTvCategorySelect, while a long press or long OK goes to
 * LiveTvGroupManageAction.
 */
package com.cymevia.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * A source folder toggles its expansion; any other row is chosen as the live category.
 */
internal fun liveTvChooseCategory(
    treeByKey: Map<String, PlaylistCategoryRow>,
    onCategory: (String) -> Unit,
    expandedSources: MutableState<ArrayList<String>>,
    group: String,
) {
    // A group with no tree entry yields null and is treated as a category.
    val row = treeByKey[group]
    if (row?.isFolder == true) {
        // A new ArrayList is assigned instead of editing the list in place, so the state holder
        // receives a new value. For example, [a, b] with sourceId b gives [a], and with c gives
        // [a, b, c].
        val expanded = expandedSources.value
        expandedSources.value =
            ArrayList(if (row.sourceId in expanded) expanded - row.sourceId else expanded + row.sourceId)
    } else {
        // Groups and non-folder tree rows both end here.
        onCategory(group)
    }
}

/**
 * One row of the Live TV group column: the built-in sections, source folders and groups. OK
 * chooses it, a long OK or long press offers the group for management.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LiveTvGroupRow(
    groups: List<String>,
    treeByKey: Map<String, PlaylistCategoryRow>,
    prepared: PosterBrowseIndex,
    group: String,
    active: String,
    itemHeight: Dp,
    chosenBouquetFocus: FocusRequester,
    onManage: (ManageTarget) -> Unit,
    customGroups: List<String>,
    expandedSources: MutableState<ArrayList<String>>,
    onCategory: (String) -> Unit,
    categoryFocusScope: CoroutineScope,
    compactPhone: Boolean,
) {
    // Null for built-in sections and for plain groups that are not in the tree.
    val row = treeByKey[group]
    // Keyed on group, so a row slot reused for another group gets a fresh requester and focus
    // flag.
    val rowFocus = remember(group) { FocusRequester() }
    var focused by remember(group) { mutableStateOf(false) }
    val selected = group == active
    // The active row takes the bouquet focus; with no active row among the groups, the first row
    // does, so a return from the channel list always lands on a row.
    val focusTarget = selected || (active !in groups && group == groups.firstOrNull())
    // Built-in sections are translated, and folders get ▾ when expanded or ▸ when collapsed. Any
    // other group falls back to originalCategoryName and then to its raw key.
    val label = when {
        group in listOf("All", "History", "Favorite") -> tr(group)
        row != null && row.isFolder -> (if (row.expanded) "▾ " else "▸ ") + row.label
        row != null -> row.label
        else -> originalCategoryName(group) ?: group
    }
    // A tree row's own count wins. Otherwise the count comes from the prepared index, and an
    // unknown group shows 0.
    val count = row?.count ?: when (group) {
        "All" -> prepared.ordered.size
        "History" -> prepared.history.size
        "Favorite" -> prepared.favorites.size
        else -> prepared.groupCounts[group] ?: 0
    }
    // rowFocus is not among the keys, but it is itself remembered per group, so it changes only
    // when group changes.
    val onChoose = remember(group, treeByKey, onCategory, expandedSources, categoryFocusScope) {
        LiveTvCategorySelect(group, categoryFocusScope, treeByKey, onCategory, expandedSources, rowFocus)
    }
    // The same action serves combinedClickable's long click and tvLongOk.
    val onLong = remember(group, row, onManage, customGroups) {
        LiveTvGroupManageAction(group, row, onManage, customGroups)
    }
    val shape = RoundedCornerShape(10.dp)
    // clip comes before background so the fill follows the rounded shape. padding comes after
    // combinedClickable, so the padded edge is still clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .focusRequester(rowFocus)
            .then(if (focusTarget) Modifier.focusRequester(chosenBouquetFocus) else Modifier)
            .tvLongOk(onLong)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when {
                    // Focus wins over selection, so a focused active row shows the focused
                    // colours.
                    focused -> Color(0xFF65400F)
                    selected -> Color(0xFF33250F)
                    else -> Color(0xE7151515)
                },
            )
            .border(
                if (focused) 2.dp else if (selected) 1.5.dp else 0.5.dp,
                when {
                    focused -> Color(0xFFFFEC9B)
                    selected -> Gold
                    else -> Color(0xFF59472B)
                },
                shape,
            )
            .combinedClickable(onClick = onChoose, onLongClick = onLong)
            .padding(horizontal = if (compactPhone) 4.dp else 8.dp)
            .testTag("live_group_$group"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only folder rows carry an icon, which shows as open while expanded.
        if (row != null && row.isFolder) {
            Icon(
                if (row.expanded) Icons.Default.FolderOpen else Icons.Default.Folder,
                null,
                Modifier.size(if (compactPhone) 14.dp else 18.dp),
                Gold,
            )
            Spacer(Modifier.width(5.dp))
        }
        // Font size follows the row height. A 40dp row gives 12.4sp, and a 60dp row gives 18.6sp,
        // clamped to 16sp.
        Text(
            label,
            color = if (selected) Gold else Color.White,
            fontWeight = if (focused || selected) FontWeight.Bold else FontWeight.Medium,
            fontSize = (itemHeight.value * 0.31f).coerceIn(10f, 16f).sp,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false,
            modifier = Modifier.weight(1f).scrollingName(),
        )
        // The count is smaller. A 40dp row gives 10sp, and a 60dp row gives 15sp, clamped to 12sp.
        Text(
            count.toString(),
            color = Muted,
            fontSize = (itemHeight.value * 0.25f).coerceIn(9f, 12f).sp,
            maxLines = 1,
        )
    }
}
