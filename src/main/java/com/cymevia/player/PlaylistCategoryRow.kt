/*
 * Row in a playlist category list; a row without a group counts as a folder.
 */
package com.cymevia.player

data class PlaylistCategoryRow(
    val key: String,
    val label: String,
    val count: Int,
    val sourceId: String,
    val group: String? = null,
    val expanded: Boolean = false,
) {
    val isFolder: Boolean get() = group == null
}
