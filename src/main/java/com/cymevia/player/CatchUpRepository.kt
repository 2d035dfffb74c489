/*
 * Works out which channels have archives the server confirms, lists a channel's past programmes,
 * and builds their playback URLs, with caches per Xtream account. sync reads each account's
 * live-stream inventory, kept for five minutes, and rewrites each channel's catch-up info.
 * programmes detects the server's time zone once per account, then reads the EPG table and keeps
 * finished, archived rows within retention. playback uses that detected zone, so for xc channels
 * whose programmes lack a server start time, programmes must run first.
 */
package com.cymevia.player

import android.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Titles and descriptions are usually Base64; keep the raw text when decoding yields garbage.
internal fun archiveText(raw: String): String = runCatching {
    // The raw text is kept if decoding throws, or if the result has a replacement character or a
    // control character other than newline, carriage return or tab.
    String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8).takeUnless { text -> '\ufffd' in text || text.any { Character.isISOControl(it) && it !in "\n\r\t" } } ?: raw
}.getOrDefault(raw)

// A guide row as a programme; a blank title shows as "Programme".
internal fun archiveProgramme(row: JSONObject, start: Long, end: Long): ArchiveProgramme {
    val title = archiveText(row.optString("title"))
    return ArchiveProgramme(title.takeUnless { it.isBlank() } ?: "Programme", start, end, row.optString("start"), archiveText(row.optString("description")))
}

class CatchUpRepository(
    private val fetch: (String) -> String = { downloadArchiveJson(it) },
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Maps each account to the fetch time in epoch seconds and a map from stream_id to archive
    // duration in days.
    private val metadata = ConcurrentHashMap<XtreamAccount, Pair<Long, Map<String, Int>>>()
    private val schedules = ConcurrentHashMap<Pair<XtreamAccount, String>, Pair<Long, List<ArchiveProgramme>>>()
    // Filled only on successful detection and never refreshed, so failed detection is retried on
    // the next programmes call.
    private val zones = ConcurrentHashMap<XtreamAccount, java.util.TimeZone>()

    /** Confirms Xtream archive availability from the server's inventory, not just EPG rows. */
    suspend fun sync(entries: List<Channel>, sources: List<SavedSource>, activeUrl: String, force: Boolean): CatchupSync = withContext(Dispatchers.IO) {
        if (force) schedules.clear()
        val accounts = entries.groupBy { account(it, sources, activeUrl) }
        // Channels that share a catchupIdentity collapse to the last one, and every duplicate in
        // the result becomes that entry.
        val resolved = entries.associateBy { catchupIdentity(it) }.toMutableMap()
        var unreliable = 0
        accounts.forEach { (account, accountEntries) ->
            coroutineContext.ensureActive()
            if (account == null) return@forEach
            val cached = metadata[account]
            // Refetches when forced, when nothing is cached, or when the cache is at least 300
            // seconds old.
            val confirmed = if (force || cached == null || clock() - cached.first >= 5 * 60L) {
                try {
                    val streams = JSONArray(fetch(account.api("get_live_streams")))
                    buildMap {
                        // Only streams with tv_archive equal to 1 are kept, and negative durations
                        // are clamped to 0.
                        repeat(streams.length()) { index -> streams.optJSONObject(index)?.takeIf { it.optInt("tv_archive") == 1 }?.let { put(it.optString("stream_id"), it.optInt("tv_archive_duration").coerceAtLeast(0)) } }
                    }.also { metadata[account] = clock() to it }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so it is not counted as a server failure.
                    throw cancelled
                } catch (error: Exception) {
                    // Falls back to stale cached data if there is any; a null map leaves this
                    // account's channels unchanged.
                    unreliable += 1
                    cached?.second
                }
            } else cached?.second
            accountEntries.forEach { channel ->
                val id = archiveStreamId(channel)
                val days = confirmed?.get(id)
                // Server-listed streams become xc with the server's days, and an xc channel
                // missing from a known inventory loses catch-up, while other modes are left
                // untouched.
                if (days != null) resolved[catchupIdentity(channel)] = channel.copy(catchup = CatchupInfo(mode = "xc", days = days), streamId = id)
                else if (confirmed != null && channel.catchup?.mode == "xc") resolved[catchupIdentity(channel)] = channel.copy(catchup = null)
            }
        }
        CatchupSync(entries.map { channel -> resolved.getValue(catchupIdentity(channel)) }, unreliable)
    }

    suspend fun programmes(channel: Channel, sources: List<SavedSource>, activeUrl: String): List<ArchiveProgramme> = withContext(Dispatchers.IO) {
        val id = account(channel, sources, activeUrl) ?: return@withContext emptyList()
        val streamId = archiveStreamId(channel).takeIf(String::isNotBlank) ?: return@withContext emptyList()
        // A schedule fetched less than 300 seconds ago is returned as it is.
        schedules[id to streamId]?.takeIf { clock() - it.first < 5 * 60L }?.let { return@withContext it.second }
        if (!zones.containsKey(id)) try {
            val serverInfo = JSONObject(fetch(id.api(""))).optJSONObject("server_info")
            val providerZone = serverInfo?.optString("timezone")?.takeIf { it in java.util.TimeZone.getAvailableIDs() }
            if (providerZone != null) zones[id] = java.util.TimeZone.getTimeZone(providerZone)
            else if (serverInfo != null && serverInfo.optLong("timestamp_now") > 0) {
                val now = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC"); isLenient = false }.parse(serverInfo.optString("time_now"))?.time
                // The offset is the server's local time read as UTC minus its epoch time; for
                // example, 12:00 local against 10:00 UTC gives 7,200,000 ms. Offsets beyond ±14
                // hours are dropped.
                if (now != null) (now - serverInfo.optLong("timestamp_now") * 1000L).takeIf { it in -14 * 3_600_000L..14 * 3_600_000L }?.let { zones[id] = java.util.SimpleTimeZone(it.toInt(), "Provider") }
            }
        } catch (error: Throwable) {
            // Zone detection is best effort; playback falls back to UTC.
        }
        val rows = JSONObject(fetch(id.api("get_simple_data_table", streamId))).optJSONArray("epg_listings") ?: JSONArray()
        val now = clock()
        val programmes = (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            // Rows that have no has_archive field are kept.
            if (row.has("has_archive") && row.optInt("has_archive") != 1) return@mapNotNull null
            val start = row.optLong("start_timestamp"); val end = row.optLong("stop_timestamp")
            // Keeps only programmes that have already ended and have positive, ordered timestamps.
            if (start <= 0 || end <= start || end > now) return@mapNotNull null
            val retentionDays = channel.catchup?.days ?: 0
            // With 3 days and now at 1,000,000, any start below 740,800 is dropped; a retention of
            // 0 or null keeps every row.
            if (retentionDays > 0 && start < now - retentionDays * 86_400L) return@mapNotNull null
            archiveProgramme(row, start, end)
        }
        // Drops duplicate rows, sorts newest first, and caches the list with its fetch time.
        programmes.distinctBy { Triple(it.start, it.end, it.title) }.sortedByDescending { it.start }.also { schedules[id to streamId] = now to it }
    }

    fun playback(channel: Channel, programme: ArchiveProgramme, sources: List<SavedSource>, activeUrl: String): String? {
        val identity = account(channel, sources, activeUrl)
        // Returns null for an xc channel that has neither a server start string nor a detected
        // zone, instead of falling back to UTC.
        if (channel.catchup?.mode == "xc" && programme.serverStart.isBlank() && identity?.let { zones[it] } == null) return null
        return archivePlaybackUrl(channel, programme.start, programme.end, clock(), identity, programme.serverStart, identity?.let { zones[it] } ?: java.util.TimeZone.getTimeZone("UTC"))
    }

    // Tries the saved source that matches the channel, then the active URL, then the channel's own
    // URL.
    fun account(channel: Channel, sources: List<SavedSource>, activeUrl: String): XtreamAccount? =
        xtreamAccount(sources.firstOrNull { it.id == channel.sourceId }?.url ?: activeUrl)
            ?: xtreamAccount(channel.url)
}
