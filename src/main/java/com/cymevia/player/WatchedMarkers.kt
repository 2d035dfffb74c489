/*
 * Tracks movie and series progress as a map from item key to WatchedMark, where a higher sequence
 * means a newer update. updateWatchedMark returns a new map with the touched mark moved last, and
 * the encode and load functions store that map as a JSON array of positional arrays.
 * migrateWatchedMarks seeds marks from position and duration maps and from history. WatchedBadge
 * shows seen and completed icons from a WatchStatus.
 */
package com.cymevia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import org.json.JSONArray

/**
 * Readers with no provider above them get a fresh default WatchIndex.
 */
internal val LocalWatchIndex: ProvidableCompositionLocal<WatchIndex> = compositionLocalOf { WatchIndex() }

internal fun updateWatchedMark(marks: Map<String, WatchedMark>, item: Channel, position: Long, duration: Long): Map<String, WatchedMark> {
    if (!isMovie(item) && !isSeries(item)) return marks
    val key = mediaItemKey(item)
    val old = marks[key]
    // When the duration is known the position is clamped into 0..duration, so 130000 of 120000
    // becomes 120000; otherwise it is only floored at 0.
    val safePosition = if (duration > 0L) position.coerceIn(0L, duration) else position.coerceAtLeast(0L)
    // Completion needs 95 % of a known duration, for example 114000 ms of 120000.
    val completed = duration > 0L && safePosition >= duration * .95
    // Completion is sticky, so a mark that was completed earlier stays completed after a replay.
    val mark = WatchedMark(
        key,
        item.sourceId,
        seriesHistoryInfo(item)?.key.orEmpty(),
        safePosition,
        duration.coerceAtLeast(0L),
        old?.completed == true || completed
    )
    val sequence = marks.values.maxOfOrNull { it.sequence } ?: 0L
    // If the mark is unchanged and already holds the top sequence, the same map instance is
    // returned.
    if (old != null && mark == old.copy(sequence = 0L) && old.sequence == sequence) return marks
    // Removing and then putting moves the key last, and the sequence becomes max(top, 0) + 1, so a
    // top of 7 gives 8 and only migrated negative marks give 1.
    return LinkedHashMap(marks).apply { remove(key); this[key] = mark.copy(sequence = sequence.coerceAtLeast(0L) + 1L) }
}
/**
 * The positional order of each array must match the indices that loadWatchedMarks reads.
 */
internal fun encodeWatchedMarks(marks: Map<String, WatchedMark>): String = JSONArray().apply {
    marks.values.forEach { put(JSONArray().put(it.key).put(it.sourceId).put(it.seriesKey).put(it.position).put(it.duration).put(it.completed).put(it.sequence)) }
}.toString()

internal fun loadWatchedMarks(raw: String?): Map<String, WatchedMark> =
    runCatching {
        // Null input reads as an empty array, and any parse failure yields an empty map.
        val array = JSONArray(raw ?: "[]")
        buildMap {
            for (i in 0 until array.length()) {
                val item = array.optJSONArray(i) ?: continue
                val key = item.optString(0)
                val sourceId = item.optString(1)
                // Entries with a blank key or sourceId are dropped, and a repeated key keeps its
                // last entry.
                if (key.isBlank() || sourceId.isBlank()) continue
                put(
                    key,
                    WatchedMark(
                        key,
                        sourceId,
                        item.optString(2),
                        item.optLong(3).coerceAtLeast(0L),
                        item.optLong(4).coerceAtLeast(0L),
                        item.optBoolean(5),
                        item.optLong(6)
                    )
                )
            }
        }
    }.getOrDefault(emptyMap())

internal fun migrateWatchedMarks(existing: Map<String, WatchedMark>, catalog: List<Channel>, positions: Map<String, Long>, durations: Map<String, Long>, history: List<HistoryEntry>): Map<String, WatchedMark> {
    // Migrated marks get sequences far below any regular one.
    val out = mutableMapOf<String, WatchedMark>(); var version = Long.MIN_VALUE / 2
    (catalog.asSequence() + resolveSourceHistory(history.reversed(), catalog).asSequence()).forEach { item ->
        if (existing.containsKey(mediaItemKey(item)) || !isMovie(item) && !isSeries(item)) return@forEach
        val position = savedPosition(item, positions); if (position < 3_000L) return@forEach
        // Reuses updateWatchedMark for clamping and the completion rule, then replaces its
        // sequence with the migration version.
        val mark = updateWatchedMark(emptyMap(), item, position, savedPosition(item, durations)).values.firstOrNull() ?: return@forEach
        out.remove(mark.key); out[mark.key] = mark.copy(sequence = version++)
    }
    // Existing marks are never overwritten, and when nothing was migrated the input map is
    // returned as is.
    return if (out.isEmpty()) existing else out + existing
}

@Composable
internal fun WatchedBadge(status: WatchStatus, modifier: Modifier = Modifier) {
    if (!status.seen) return
    val amber = Color(0xFFFFC34D)
    Row(modifier.background(Color.Black.copy(alpha = .65f), RoundedCornerShape(6.dp)).padding(horizontal = 4.dp, vertical = 3.dp).testTag("watched_badge")) {
        Icon(Icons.Default.Visibility, "Previously watched", Modifier.size(17.dp), tint = amber)
        // The check icon is added beside the eye only for completed items.
        if (status.completed) Icon(Icons.Default.Check, "Completed", Modifier.size(17.dp), tint = amber)
    }
}
