package com.cymevia.player

/**
 * Watched marks indexed for the browse grid; [status] is the query each
 * card makes -- a map lookup, not a scan over the marks.
 *
 * For a series, a card reports the LATEST episode's state rather than any
 * episode's.
 */
class WatchIndex(private val marks: Map<String, WatchedMark> = emptyMap()) {

    /** Latest mark per series key -- the series answer on a grid card. */
    private val latestSeries: Map<String, WatchedMark> = marks.values
        .filter { it.seriesKey.isNotBlank() }
        .groupBy { "${it.sourceId}|${it.seriesKey}" }
        .mapValues { (_, episodes) -> episodes.reduce { best, mark -> if (best.sequence <= mark.sequence) mark else best } }

    /**
     * What a card has been seen to have. [aggregateSeries] makes a series
     * card answer with its latest episode's mark.
     */
    fun status(item: Channel, aggregateSeries: Boolean = true): WatchStatus {
        val mark = if (aggregateSeries && isSeries(item)) {
            val key = seriesHistoryInfo(item)?.key
            // Falls back to the card's own mark when no episode of this series is marked.
            if (key != null) latestSeries["${item.sourceId}|$key"] ?: marks[mediaItemKey(item)]
            else marks[mediaItemKey(item)]
        } else marks[mediaItemKey(item)]
        // An unmarked card reports not watched with an empty bar.
        return if (mark == null) WatchStatus(seen = false, completed = false, fraction = 0f)
        else WatchStatus(
            seen = true,
            // The latest episode answers for the series, so its check mark
            // does not carry over into a series aggregate.
            completed = mark.completed && !(aggregateSeries && isSeries(item)),
            fraction = mark.fraction,
        )
    }

}
