package com.cymevia.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Episode mode: fetch the episodes for a series card.
 */

suspend fun loadEpisodes(episodeRepository: XtreamEpisodeRepository, parent: Channel, refresh: Boolean): List<Channel> =
    withContext(Dispatchers.IO) {
        // The refresh flag passes straight to the repository, on the IO dispatcher.
        episodeRepository.load(parent, refresh)
    }
