/*
 * Combines several saved playlist sources into one channel list, keeping the last non-empty result
 * in memory and each remote playlist in a per-source cache file under filesDir. selected picks the
 * saved sources whose ids are stored in shared preferences. load then handles each source in
 * order: it reuses earlier entries, parses local text, downloads through a temporary file, or
 * falls back to the cache via parserFor. One PlaylistMemoryBudget is shared by every parse within
 * a single load call.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class MultiPlaylistRepository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)
    private var residentKey: List<String> = emptyList()
    private var resident: MultiLoad? = null

    /**
     * The URL's name-based UUID is part of the file name, so changing a source's URL points it at
     * a new cache file.
     */
    private fun cache(source: SavedSource): File = File(context.filesDir, "playlist-cache/${source.id}-${UUID.nameUUIDFromBytes(source.url.toByteArray())}.m3u")
    fun selected(): List<SavedSource> {
        val ids = prefs.getStringSet("multi_playlist_ids_v1", emptySet()) ?: emptySet()
        return loadSavedSources(prefs.getString("saved_sources_v2", "[]") ?: "").filter { it.id in ids }
    }

    suspend fun load(
        sources: List<SavedSource>,
        refresh: Boolean,
        fetchMissing: Boolean = true,
        onProgress: suspend (String) -> Unit = {}
    ): MultiLoad = withContext(Dispatchers.IO) {
        val key = sources.map { "${it.id}|${it.url}|${it.name}|${it.localText.hashCode()}" }
        // The fast path needs no refresh, the same keys in the same order, a cache file for every
        // remote source, and a non-empty resident result.
        if (!refresh && key == residentKey && sources.all { it.mode == "Local M3U File" || cache(it).exists() } && resident?.entries?.isNotEmpty() == true)
            return@withContext resident!!
        // Previous entries are grouped by source so that unchanged sources can be reused one at a
        // time when another source changed.
        val previous = if (refresh) emptyMap() else resident?.entries.orEmpty().groupBy { it.sourceId }
        val previousKey = if (refresh) emptySet() else residentKey.toSet()
        val all = mutableListOf<Channel>(); val failed = mutableListOf<String>(); val memory = PlaylistMemoryBudget()
        sources.forEachIndexed { index, source ->
            onProgress("Loading playlist ${index + 1} of ${sources.size}…")
            currentCoroutineContext().ensureActive()
            val file = cache(source)
            val sourceKey = "${source.id}|${source.url}|${source.name}|${source.localText.hashCode()}"
            // Reuse needs this source's exact key in the previous set; a source with no previous
            // entries gets null here and is loaded again.
            val reusable = previous[source.id].takeIf { !refresh && sourceKey in previousKey && (source.mode == "Local M3U File" || file.exists()) }
            if (reusable != null) all += reusable
            else if (source.mode == "Local M3U File") all += parseM3uLines(source.localText.lineSequence(), source.id, source.name, memory::check, requireMinimumStream = true)
            else {
                // A download runs on refresh, or when the cache is missing and fetching is
                // allowed.
                if (refresh || (fetchMissing && !file.exists())) {
                    val temporary = File(file.path + ".tmp")
                    try {
                        // The first 128 characters of the existing cache tell whether it carries the API marker.
                        val trustAfterRotation = !file.exists() || InputStreamReader(file.inputStream(), Charsets.UTF_8).use { reader ->
                            val text = CharArray(128).let { values ->
                                val read = reader.read(values)
                                // An empty cache makes read return -1, which leaves the text empty
                                // and so without the marker.
                                if (read > 0) String(values, 0, read) else ""
                            }
                            text.contains("world4k-api=\"1\"")
                        }
                        downloadPlaylistFile(source.url, temporary, preferApi = trustAfterRotation)
                        val parsed = InputStreamReader(temporary.inputStream(), Charsets.UTF_8).use { parseM3uLines(playlistLines(it), source.id, source.name, memory::check, requireMinimumStream = true) }
                        // Throwing here keeps an empty server response from replacing a good
                        // cache.
                        if (parsed.isEmpty()) throw PlaylistReadException("Server returned no playable playlist entries")
                        // The rename happens only after a successful parse, so the cache always
                        // holds the last parsed download.
                        check(temporary.renameTo(file)) { "Cache write failed" }
                        // A failed index write is ignored because parserFor can still parse the
                        // raw file.
                        try { CatalogDiskIndex.write(file, parsed) } catch (_: IOException) {}
                        all += parsed
                        // Returning here skips the cache fallback below.
                        return@forEachIndexed
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: PlaylistReadException) {
                        // Memory-budget errors abort the whole load; other read errors are
                        // recorded and the old cache is tried.
                        if (e.message.orEmpty().contains("device memory")) throw e
                        failed += "${source.name}: ${e.message.orEmpty()}"
                    } catch (e: Exception) {
                        failed += source.name + if (file.exists()) ": showing saved content" else ": download or cache save failed; check connection and available storage"
                    } finally {
                        // After a successful rename the temporary file is already gone, so this
                        // only clears leftovers.
                        temporary.delete()
                    }
                }
                if (file.exists()) all += parserFor(file, source, memory)
                else if (!fetchMissing) failed += "${source.name}: not downloaded; use Reload"
            }
        }
        // This only throws when fetching was allowed. Otherwise an empty result with failure notes
        // is returned; for example, two failed sources give their messages joined by " • ".
        if (all.isEmpty() && sources.isNotEmpty() && (refresh || fetchMissing)) throw PlaylistReadException(failed.joinToString(" • ").ifBlank { "No playable content was loaded. Check playlist details and retry." })
        // An empty result never replaces the resident one.
        MultiLoad(all, failed).also { if (all.isNotEmpty()) { residentKey = key; resident = it } }
    }

    /**
     * The index is tried first. Only the text-parse fallback rewrites the index, so the next load
     * can read it directly.
     */
    private fun parserFor(file: File, source: SavedSource, memory: PlaylistMemoryBudget): List<Channel> = CatalogDiskIndex.read(file, source, memory::check) ?: InputStreamReader(file.inputStream(), Charsets.UTF_8).use {
        parseM3uLines(playlistLines(it), source.id, source.name, memory::check, requireMinimumStream = true)
    }.also { try { CatalogDiskIndex.write(file, it) } catch (_: IOException) {} }
}
