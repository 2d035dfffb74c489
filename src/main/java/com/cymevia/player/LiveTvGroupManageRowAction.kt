/*
 * Callable action that builds a ManageTarget for a live TV group and hands it to onManage, with
 * customGroups as peers.
 */
package com.cymevia.player

private class LiveTvGroupManageRowAction(
    private val group: String,
    private val row: PlaylistCategoryRow?,
    private val onManage: (ManageTarget) -> Unit,
    private val customGroups: List<String>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing for All, History, Favorite or folder rows; a null row still passes.
        if (group !in listOf("All", "History", "Favorite") &&
            row?.isFolder != true
        ) {
            onManage(
                ManageTarget(
                    section = "Live",
                    level = "Group",
                    id = originalCategoryName(group) ?: group,
                    title = row?.label ?: group,
                    peers = customGroups,
                ),
            )
        }
    }
}
