/*
 * Suspending passthrough that hands episode loading for a parent channel to the repository.
 */
package com.cymevia.player

suspend fun loadVodEpisodes(
    episodeRepository: XtreamEpisodeRepository,
    parent: Channel,
): List<Channel> = episodeRepository.load(parent)
