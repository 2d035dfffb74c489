/*
 * Renders one category row of a lazy list by index. CategoryChoiceItem looks up the group and
 * hands it to categoryChoiceRow. That row shows as selected when the group equals pendingCategory.
 */
package com.cymevia.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CategoryChoiceItem(
    private val groups: List<String>,
    private val pendingCategory: MutableState<String>,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val group = groups.get(index)
    categoryChoiceRow(group, pendingCategory)
  }
}

/**
 * One row of the home category picker; picking it only stages the group in pendingCategory.
 */
@Composable
internal fun categoryChoiceRow(group: String, pendingCategory: MutableState<String>) {
    // remember is keyed on pendingCategory and group, so each row reuses one PendingCategoryChoice
    // across recompositions until either of them changes.
    CompactSelectionRow(text = group, selected = pendingCategory.value == group, onClick = remember(pendingCategory, group) {
        PendingCategoryChoice(group, pendingCategory)
        })
}
