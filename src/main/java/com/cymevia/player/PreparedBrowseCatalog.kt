package com.cymevia.player

/**
 * The defaults give an empty catalog whose indexes hold no entries.
 */
internal data class PreparedBrowseCatalog(
    val input: List<Channel> = emptyList(),
    val live: List<Channel> = emptyList(),
    val movies: PosterBrowseIndex = PosterBrowseIndex(),
    val series: PosterBrowseIndex = PosterBrowseIndex(),
    val liveIndex: PosterBrowseIndex = PosterBrowseIndex(),
    val homeFavorites: List<Channel> = emptyList()
)
