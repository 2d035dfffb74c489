/*
 * Immutable navigation state for the live list, where each move returns a copy. left steps out
 * from channels to bouquets to groups and stops there, back steps inward again, and choosing a
 * group, bouquet or section moves the level inward.
 */
package com.cymevia.player

data class LiveNavigation(
    val category: String,
    val sourceId: String? = null,
    val level: LiveListLevel = LiveListLevel.CHANNELS,
    val section: String = "Channels",
) {
    fun left() = when (level) {
        LiveListLevel.CHANNELS -> copy(level = LiveListLevel.BOUQUETS, section = "Channels")
        LiveListLevel.BOUQUETS -> copy(level = LiveListLevel.GROUPS)
        LiveListLevel.GROUPS -> this
    }
    fun back() = when (level) {
        // A null result means the list is already at its innermost level.
        LiveListLevel.CHANNELS -> null
        LiveListLevel.BOUQUETS -> copy(level = LiveListLevel.CHANNELS)
        LiveListLevel.GROUPS -> copy(level = LiveListLevel.BOUQUETS)
    }
    fun chooseGroup(id: String) = copy(sourceId = id, level = LiveListLevel.BOUQUETS)
    fun chooseBouquet(key: String) = copy(category = key, level = LiveListLevel.CHANNELS, section = "Channels")
    fun section(name: String) = copy(level = LiveListLevel.CHANNELS, section = name)
}
