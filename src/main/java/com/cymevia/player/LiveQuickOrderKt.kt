package com.cymevia.player

import java.util.HashMap

/**
 * Sorts by the stored "Live|Item" entry, keyed on the channel URL.
 */
internal fun liveQuickOrder(input: List<Channel>, orders: Map<String, String>): List<Channel> =
    applyBrowseOrder(input, orders["Live|Item"], Channel::url)

/**
 * Example: source "a", url "u", empty name and group give "1:a1:u0:0:#0".
 */
internal fun liveQuickRowKeys(input: List<Channel>): List<String> {
    val seen = HashMap<String, Int>()
    return input.map { channel ->
        // Length-prefixed parts keep the joined key unambiguous.
        val stable = listOf(
            channel.sourceId,
            channel.url,
            channel.name,
            channel.group,
        ).joinToString("") { "${it.length}:$it" }
        // Duplicates of the same channel get an increasing suffix.
        val generation = seen[stable] ?: 0
        seen[stable] = generation + 1
        "$stable#$generation"
    }
}
