/*
 * Channels match only when both the URL and the source are exactly equal, including both being
 * null.
 */
package com.cymevia.player

internal fun liveSameChannel(currentUrl: String?, currentSource: String?, url: String, source: String): Boolean =
    currentUrl == url && currentSource == source
