/*
 * Bundles the browse index, sources, current category and the callbacks for choosing a category or
 * playing a channel.
 */
package com.cymevia.player

data class LiveBrowseBinding(
    val index: PosterBrowseIndex,
    val sources: List<SavedSource>,
    val category: String,
    val chooseCategory: (String, () -> Unit) -> Unit,
    val play: (Channel, () -> Unit) -> Unit,
)
