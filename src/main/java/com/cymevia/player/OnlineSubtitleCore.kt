/*
 * Turns SRT-style subtitle text into a start-sorted list of cues, and looks up the text to show at
 * a playback position. parse cleans the input and splits it into blocks separated by blank lines.
 * It keeps each block that has valid times and non-empty text. cueAt relies on that start-sorted
 * order for its binary search, so it should be given parse output.
 */
package com.cymevia.player

object OnlineSubtitleCore {
    fun parse(srt: String): List<OnlineCue> {
        // Oversized input, like more than 20,000 kept cues below, throws IllegalArgumentException
        // instead of returning partial results.
        require(srt.length <= 2_000_000) { "Subtitle too large" }
        val timestamp = Regex("""(\d{1,2}):(\d{2}):(\d{2})[,.](\d{3})""")
        fun parseTime(value: String): Long? {
            val match = timestamp.find(value) ?: return null
            val (hour, minute, second, millis) = match.destructured
            if (minute.toInt() > 59 || second.toInt() > 59) return null
            // Example: "01:02:03,450" gives 3,723,450 ms; a minute or second above 59 makes the
            // whole block be skipped.
            return hour.toLong() * 3_600_000 + minute.toLong() * 60_000 + second.toLong() * 1_000 + millis.toLong()
        }
        val cues = mutableListOf<OnlineCue>()
        val normalized = srt.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        normalized.split(Regex("\n[ \\t]*\n")).forEach { block ->
            val lines = block.lines()
            val arrow = lines.indexOfFirst { it.contains("-->") }
            if (arrow < 0) return@forEach
            val times = lines[arrow].split("-->", limit = 2)
            val start = parseTime(times[0]) ?: return@forEach
            val end = parseTime(times[1]) ?: return@forEach
            var text = lines.drop(arrow + 1).joinToString("\n")
                .replace(Regex("<[^>]*>"), "")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .trim()
                .take(4_000)
            // Blocks with zero or negative duration, or with no text left after tags are stripped,
            // are dropped silently.
            if (end > start && text.isNotEmpty()) cues += OnlineCue(start, end, text)
            require(cues.size <= 20_000) { "Too many subtitle cues" }
        }
        val result = cues.sortedBy { it.start }
        require(result.isNotEmpty()) { "Unsupported subtitle" }
        return result
    }

    fun cueAt(cues: List<OnlineCue>, position: Long): String {
        // Binary search for the last cue starting at or before the position.
        var left = 0
        var right = cues.size
        while (left < right) {
            val middle = (left + right) / 2
            if (cues[middle].start <= position) left = middle + 1 else right = middle
        }
        val cue = cues.getOrNull(left - 1)
        // Only the last cue starting at or before position is checked, so an earlier overlapping
        // cue still running yields nothing.
        return if (cue == null || position >= cue.end) "" else cue.text
    }
}
