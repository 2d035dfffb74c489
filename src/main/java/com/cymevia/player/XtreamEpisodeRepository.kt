/*
 * Loads Xtream series details and episodes for a parent channel, keeping the provider's JSON
 * response as a file cache. loadDetails uses a cache file younger than six hours when it parses;
 * otherwise it downloads into a temporary file, parses it and renames it over the cache. On
 * failure it falls back to any cached copy, even a stale one. load returns only the episodes and
 * treats an empty list as an error. loadDetails is synchronized on the instance, so calls on one
 * repository run one at a time.
 */
package com.cymevia.player

import android.content.Context

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class XtreamEpisodeRepository(context: Context) {
    private val directory = File(context.filesDir, "xtream-episodes-v2")

    fun load(parent: Channel, refresh: Boolean = false): List<Channel> {
        return loadDetails(parent, refresh).episodes.also {
            if (it.isEmpty()) throw PlaylistReadException("No episodes available from this source")
        }
    }

    @Synchronized
    fun loadDetails(parent: Channel, refresh: Boolean = false): MediaDetailsData {
        val account = xtreamAccount(parent.url) ?: throw PlaylistReadException("Series account information unavailable")
        require(xcId(parent.seriesId).isNotBlank())
        directory.mkdirs()
        // A name-based UUID of sourceId and url always gives the same file for the same pair.
        val key = UUID.nameUUIDFromBytes("${parent.sourceId}|${parent.url}".toByteArray(Charsets.UTF_8)).toString()
        val cache = File(directory, "$key.json")
        // A cached copy younger than six hours is used without contacting the provider.
        if (!refresh && cache.exists() && System.currentTimeMillis() - cache.lastModified() < 6 * 60 * 60_000L) {
            // A successful parse returns from loadDetails; a parse failure falls through to a
            // fresh download.
            runCatching { return parseDetails(account, parent, cache) }
        }
        // A random temporary name keeps a partial download away from the cache; finally deletes
        // it, which does nothing after a successful rename.
        val temp = File(directory, key + '.' + UUID.randomUUID() + ".tmp")
        try {
            openPlaylistResponse(account.api("get_series_info") + "&series_id=" + xcQuery(parent.seriesId), true).use { response ->
                val body = response.body?.byteStream() ?: throw PlaylistReadException("Provider returned no series details")
                body.use { input ->
                    BufferedOutputStream(FileOutputStream(temp)).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The 32 MiB limit (33,554,432 bytes) is checked before writing, so no
                            // more than that reaches disk.
                            if (total > 32 * 1024 * 1024) throw PlaylistReadException("Series details exceed the safe size limit")
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            // Parsing before the rename means only a response that parses replaces the cache.
            val details = parseDetails(account, parent, temp)
            if (!temp.renameTo(cache)) throw PlaylistReadException("Series cache could not be saved")
            return details
        } catch (fetchError: Exception) {
            // Fall back to any stale cached copy before reporting the failure.
            if (cache.exists()) runCatching { return parseDetails(account, parent, cache) }
            // Other exception types become one generic message.
            if (fetchError is PlaylistReadException) throw fetchError
            throw PlaylistReadException("Could not load series episodes; retry when connected")
        } finally { temp.delete() }
    }

    private fun parseDetails(account: XtreamAccount, parent: Channel, file: File): MediaDetailsData =
        MediaDetailsData(
            metadata = file.reader().use(::parseMediaMetadata),
            episodes = file.reader().use { parseXtreamEpisodes(it, account, parent) },
        )

}
