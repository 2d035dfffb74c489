package com.cymevia.player

/** VOD browse state plus the bound handlers. */
data class VodBrowseBinding(
    val index: PosterBrowseIndex,
    val positions: Map<String, Long>,
    val durations: Map<String, Long>,
    val episodes: List<Channel>,
    val episodesBusy: Boolean,
    val episodesError: String,
    val favorite: Boolean,
    val toggleFavorite: () -> Unit,
    val play: (Channel) -> Unit,
    val requestEpisodes: () -> Unit,
    val nextEpisode: (() -> Unit)?,
)
