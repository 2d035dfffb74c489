package com.cymevia.player

/** Details payload: metadata plus the episode and part lists. */
data class MediaDetailsData(
    val metadata: MediaMetadata = MediaMetadata(),
    val episodes: List<Channel> = emptyList(),
    val parts: List<Channel> = emptyList(),
)
