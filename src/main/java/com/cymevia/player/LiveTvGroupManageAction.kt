/*
 * Callable action that sends a Live, Group-level ManageTarget to onManage, except for the All,
 * History and Favorite groups.
 */
package com.cymevia.player

internal class LiveTvGroupManageAction(
    private val group: String,
    private val row: PlaylistCategoryRow?,
    private val onManage: (ManageTarget) -> Unit,
    private val customGroups: List<String>,
) : () -> Unit {
    override fun invoke() {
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
