/*
 * Keeps a JSON cache of movie details per item under the app's files directory, keyed by a
 * name-based UUID of source id and URL. load checks the URL for an account and a numeric id, then
 * returns the cached copy unless refresh is set. Otherwise it downloads to a unique temporary
 * file, parses it and renames it over the cache, falling back to the older copy on failure.
 */
package com.cymevia.player

import android.content.Context
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.UUID

/**
 * Manages on-disk JSON cache for movie detail pages fetched from Xtream.
 */
class MovieDetailsRepository(context: Context) {
    private val directory = File(context.filesDir, "vod-details")

    /**
     * Yields empty details when no account or numeric id is found, and throws only when neither
     * download nor cache succeeds.
     */
    @Synchronized fun load(item: Channel, refresh: Boolean = false): MediaDetailsData {
        val account = xtreamAccount(item.url) ?: return MediaDetailsData()
        // Takes the last path segment up to its first dot, so ".../1234.mkv" gives "1234"; a parse
        // failure gives "", which fails the check below.
        val id = runCatching { URI(item.url).path.substringAfterLast('/').substringBefore('.') }.getOrDefault("")
        if (!id.matches(Regex("[0-9]{1,20}"))) return MediaDetailsData()
        directory.mkdirs()
        val key = UUID.nameUUIDFromBytes("${item.sourceId}|${item.url}".toByteArray()).toString()
        val destination = File(directory, "$key.json")
        // The random suffix keeps concurrent or failed writes off the cached file, and the finally
        // block removes it.
        val temporary = File(directory, "$key.${UUID.randomUUID()}.tmp")
        if (!refresh && destination.exists()) runCatching { parseFile(destination) }.getOrNull()?.let { return it }
        var firstFailure: Exception? = null
        try {
            return download(account, id, destination, temporary)
        } catch (error: Exception) { firstFailure = error } finally { temporary.delete() }
        // Fall back to a previously cached copy when the download fails
        if (destination.exists()) runCatching { parseFile(destination) }.getOrNull()?.let { return it }
        throw firstFailure as? PlaylistReadException ?: PlaylistReadException("Could not load movie details; retry when connected")
    }

    private fun download(account: XtreamAccount, id: String, destination: File, temporary: File): MediaDetailsData {
        openPlaylistResponse(account.api("get_vod_info") + "&vod_id=" + URLEncoder.encode(id, "UTF-8"), true).use { response ->
            val body = response.body ?: throw PlaylistReadException("Provider returned no movie details")
            body.byteStream().use { input -> temporary.outputStream().buffered().use { output ->
                val buffer = ByteArray(32_768)
                var total = 0L
                while (true) { val read = input.read(buffer); if (read < 0) break; total += read
                    // Stops once more than 8,388,608 bytes have been read, before that chunk is
                    // written.
                    if (total > 8_388_608L) throw PlaylistReadException("Movie details exceed the safe size limit"); output.write(buffer, 0, read) } } }
        }
        val details = parseFile(temporary)
        // Parsing first means only readable JSON replaces the cached copy.
        if (!temporary.renameTo(destination)) throw PlaylistReadException("Movie details could not be saved")
        return details
    }

    private fun parseFile(file: File): MediaDetailsData = MediaDetailsData(file.reader().use(::parseMediaMetadata))
}
