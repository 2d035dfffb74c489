/*
 * Chooses automatic quality switches among variants of one stream. Each call to next updates the
 * buffering and stable-playback timers. It then steps down after an error or 12 s of buffering, or
 * steps up after 120 s of stable play, at most once per 30 s. URLs left on a step down are never
 * picked again.
 */
package com.cymevia.player

internal class QualityAutoPolicy {
    private var bufferingSince: Long? = null
    private var stableSince: Long? = null
    private var lastSwitch: Long? = null
    private val failedUrls = mutableSetOf<String>()

    /**
     * Clears only the two timers; lastSwitch and failedUrls are kept.
     */
    fun pauseObservation() {
        bufferingSince = null
        stableSince = null
    }

    fun next(
        variants: List<Channel>,
        currentUrl: String,
        buffering: Boolean,
        playing: Boolean,
        error: Boolean,
        now: Long
    ): Channel? {
        val current = variants.firstOrNull { it.url == currentUrl } ?: return null
        val currentQuality = qualityName(current.name)
        // A current variant with no parsed quality, or with a rank of 0 or below, is never
        // switched.
        if (currentQuality?.rank?.takeIf { it > 0 } == null) return null
        if (buffering) {
            if (bufferingSince == null) bufferingSince = now
        } else bufferingSince = null
        if (playing && !buffering && !error) {
            if (stableSince == null) stableSince = now
        } else stableSince = null
        // The timers above still update during the cooldown: after a switch at 0, a call at 29_999
        // returns null.
        if (lastSwitch?.let { now - it < 30_000L } == true) return null

        // Step down after an error or long buffering; step up after a long stable stretch.
        val target = if (
            error || bufferingSince?.let { now - it >= 12_000L } == true
        ) {
            failedUrls += currentUrl
            // Picks the highest rank below the current one: with ranks 1 and 2 and a current rank
            // of 3, rank 2 wins.
            variants.mapNotNull { channel ->
                qualityName(channel.name)
                    ?.rank
                    ?.takeIf { rank ->
                        rank in 1 until currentQuality.rank &&
                            channel.url !in failedUrls
                    }
                    ?.let { rank -> channel to rank }
            }
                .maxByOrNull { it.second }
                ?.first
        } else if (
            stableSince?.let { now - it >= 120_000L } == true
        ) {
            // Picks the smallest rank above the current one, so a step up moves one level.
            variants.mapNotNull { channel ->
                qualityName(channel.name)
                    ?.rank
                    ?.takeIf { rank ->
                        rank > currentQuality.rank && channel.url !in failedUrls
                    }
                    ?.let { rank -> channel to rank }
            }
                .minByOrNull { it.second }
                ?.first
        } else null
        if (target != null) {
            lastSwitch = now
            bufferingSince = null
            stableSince = null
        }
        return target
    }
}
