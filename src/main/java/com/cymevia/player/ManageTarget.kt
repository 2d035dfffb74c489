package com.cymevia.player

import android.net.Uri

/**
 * A manage-screen target. `section` + `level` + `id` form [key]; `title` is a display name,
 * `peers` is the parent list's id set and `sourceId` identifies the originating source.
 */
data class ManageTarget(
    val section: String,
    val level: String,
    val id: String,
    val title: String,
    val peers: List<String>,
    val sourceId: String = "",
) {
    /**
     * The id is URI-encoded so a '|' inside it, e.g. "a|b" as "a%7Cb", cannot be mistaken for a
     * separator.
     */
    val key: String get() = "$section|$level|${Uri.encode(id)}"
    val scope: String get() = "$section|$level"
}
