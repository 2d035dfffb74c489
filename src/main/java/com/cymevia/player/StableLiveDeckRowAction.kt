/*
 * Click action for a deck row, chosen by list level after onInteract: a group row navigates into
 * its group, and a bouquet row gives binding a callback that navigates to that bouquet. A channel
 * row calls onClose when isPlaying and otherwise starts playback.
 */
package com.cymevia.player

internal class StableLiveDeckRowAction(
    private val onInteract: () -> Unit,
    private val level: LiveListLevel,
    private val onNavigation: (LiveNavigation) -> Unit,
    private val navigation: LiveNavigation,
    private val row: LiveDeckRow,
    private val binding: LiveBrowseBinding,
    private val channel: Channel?,
    private val isPlaying: Boolean,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onInteract()
        when (level) {
            LiveListLevel.GROUPS -> onNavigation(navigation.chooseGroup(row.sourceId))
            LiveListLevel.BOUQUETS -> binding.chooseCategory(
                row.key,
                StableLiveDeckChooseBouquet(onNavigation, navigation, row),
            )
            LiveListLevel.CHANNELS -> {
                // A channel-level row without a channel does nothing.
                if (channel == null) return
                if (isPlaying) onClose() else binding.play(channel, StableLiveDeckNoop)
            }
        }
    }
}
