package com.cymevia.player

private class LiveTvGroupManageRowAction(
    private val group: String,
    private val row: PlaylistCategoryRow?,
    private val onManage: (ManageTarget) -> Unit,
    private val customGroups: List<String>,
) : () -> Unit {
    override fun invoke() {
        // Only real, non-folder groups reach onManage; the built-in All, History and Favorite
        // never do.
        if (group !in listOf("All", "History", "Favorite") &&
            row?.isFolder != true
        ) {
            onManage(
                ManageTarget(
                    tab = "Live",
                    kind = "Group",
                    key = originalCategoryName(group) ?: group,
                    label = row?.label ?: group,
                    allCategories = customGroups,
                ),
            )
        }
    }
}
