/*
 * Turns a cached raw playlist string into channels by delegating to parseM3u.
 */
package com.cymevia.player

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.cachedChannels(cachedRaw: String): List<Channel> =
    parseM3u(cachedRaw)
