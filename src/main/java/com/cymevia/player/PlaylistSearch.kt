package com.cymevia.player

// A blank query returns the entries of the given server and category; a null filter matches any.
fun searchSelectedContent(
    entries: List<Channel>,
    query: String,
    server: String? = null,
    category: String? = null,
): List<Channel> {
    // A whitespace-only query counts as blank.
    val normalized = query.trim()
    return if (normalized.isNotEmpty()) {
        // A query matches name, group or source name and ignores the server and category filters.
        entries.filter {
            it.name.contains(normalized, true) ||
                it.group.contains(normalized, true) ||
                it.sourceName.contains(normalized, true)
        }
    } else {
        entries.filter { item ->
            (server == null || item.sourceId == server) &&
                (category == null || item.group == category)
        }
    }
}
