/*
 * Copies a fixed set of player preferences into JSON, hashes strings with SHA-256, and posts JSON
 * payloads to device API actions. restore rebuilds the preference store from a server reply. It
 * remaps saved sources to stable ids, recomputes which sources are active, and commits the result.
 * Only after that commit succeeds does it advance the installation's content epoch and clear its
 * pending transfer and recovery flags.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object DeviceRecoveryState {
    /**
     * These keys are stored as string sets. snapshot writes them as sorted JSON arrays, and
     * restore reads them back as sets.
     */
    val sets = setOf("favorites", "multi_playlist_ids_v1")
    val keys = setOf(
        "saved_sources_v2", "multi_playlist_ids_v1", "multi_playlist_enabled_v1", "favorites",
        "history_sources_v2", "history_urls", "watch_positions", "watch_durations",
        "watched_marks_v1", "playlist_url", "playlist", "language", "live_last_bouquet",
        "live_last_channel_url",
    )

    fun snapshot(prefs: SharedPreferences): JSONObject {
        val out = JSONObject()
        val all = prefs.all
        // Sorted keys and sorted set members mean equal preferences produce equal JSON text, so
        // its hash stays stable.
        for (key in keys.sorted()) {
            if (!all.containsKey(key)) continue
            val value = all[key]
            when {
                key == "saved_sources_v2" -> {
                    // Only the id and panel id of each saved source go into the snapshot.
                    val aliases = JSONArray()
                    // A non-string value counts as an empty list. A row without "id" throws,
                    // failing the whole snapshot.
                    val savedAliases = JSONArray(value as? String ?: "[]")
                    for (index in 0 until savedAliases.length()) {
                        val row = savedAliases.getJSONObject(index)
                        aliases.put(JSONObject().put("id", row.getString("id")).put("panelId", row.optString("panelId")))
                    }
                    out.put(key, aliases.toString())
                }
                // The raw playlist text is left out whenever saved sources exist.
                key == "playlist" && all.containsKey("saved_sources_v2") -> Unit
                key in sets -> {
                    out.put(key, JSONArray((value as? Set<*>).orEmpty().filterIsInstance<String>().sorted()))
                }
                value is String -> {
                    // One oversized string throws and aborts the snapshot. Values of other types,
                    // such as numbers, fall through every branch and are dropped.
                    require(value.length <= 450_000) { "Recovery snapshot too large" }
                    out.put(key, value)
                }
                value is Boolean -> out.put(key, value)
            }
        }
        return out
    }

    /**
     * Produces 64 lowercase hex characters; for example, byte -1 masks to 0xff and prints "ff".
     */
    fun hash(raw: String): String =
        MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun post(context: Context, action: String, payload: JSONObject, maxBytes: Int = 2_000_000): World4KDeviceApi.Result {
        val connection = (URL("https://device-api.example/device-api/$action")
            .openConnection() as HttpURLConnection)
        return try {
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                // Redirects are not followed, so a 3xx reply ends up as a failed Result carrying
                // its HTTP code.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 16_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream can be null, in which case the body is treated as empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { BoundedApiResponse.read(it, maxBytes) }.orEmpty()
            if (code in 200..299) World4KDeviceApi.Result(true, "OK", raw) else {
                // Uses the server's "error" field if present. Otherwise a 503 with no message
                // becomes "Recovery unavailable (HTTP 503)".
                val message = runCatching { JSONObject(raw).optString("error") }.getOrDefault("")
                World4KDeviceApi.Result(false, message.ifBlank { "Recovery unavailable (HTTP $code)" }, raw)
            }
        } catch (error: Exception) {
            // Any exception, including timeouts, maps to this fixed message. The finally block
            // still disconnects.
            World4KDeviceApi.Result(false, "Device recovery could not connect. Your server records have not been removed.")
        } finally {
            connection.disconnect()
        }
    }

    fun restore(context: Context, value: JSONObject) {
        val installation = context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE)
        val prefs = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)
        val epoch = value.getLong("content_epoch")
        // Rejects a reply whose epoch is older than the local one. A missing local epoch counts as
        // 0.
        require(epoch >= installation.getLong("content_epoch", 0L))
        val entryArray = value.getJSONArray("playlists")
        val savedEntries = loadSavedSources(entryArray.toString())
        // Fails unless parsing yielded exactly one entry per array element, so no source is
        // silently dropped.
        require(savedEntries.size == entryArray.length()); val recovery = value.optJSONObject("recovery_state") ?: JSONObject()
        val localOnly = loadSavedSources(recovery.optString("saved_sources_v2", "[]"))
        // Panel sources take the recovered id of the same panel, or a stable id derived from the panel id.
        val entries = savedEntries.map { item ->
            if (item.panelId.isBlank()) item else item.copy(id = localOnly.firstOrNull { it.panelId == item.panelId }?.id ?: UUID.nameUUIDFromBytes("panel:${item.panelId}".toByteArray()).toString())
        }
        val validIds = entries.map { it.id }.toSet()
        val activeIds = recovery.optJSONArray("multi_playlist_ids_v1")?.let { array ->
            (0 until array.length()).map { array.getString(it) }.toSet()
        }
        // Without a recovered selection only the first source is active.
        val scopedActive = activeIds?.let { oldIds ->
            entries.filter { entry ->
                entry.id in oldIds || savedEntries.firstOrNull { old -> old.panelId.isNotBlank() && old.panelId == entry.panelId }?.let { old -> old.id in oldIds } == true
            }.map { it.id }.toSet()
        } ?: entries.take(1).map { it.id }.toSet()
        prefs.edit().apply {
            // Removing every key first means any key missing from the recovery state ends up
            // cleared.
            keys.forEach(::remove)
            keys.forEach { key ->
                if (key in setOf("saved_sources_v2", "multi_playlist_ids_v1", "multi_playlist_enabled_v1", "playlist", "playlist_url")) return@forEach
                if (recovery.has(key)) if (key in sets) putStringSet(key, recovery.getJSONArray(key).let { arr -> (0 until arr.length()).map { i -> arr.getString(i) }.toSet() }) else putString(key, recovery.getString(key))
            }
            putString("saved_sources_v2", JSONArray().apply { entries.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("mode", it.mode).put("url", it.url).put("localText", it.localText).put("panelId", it.panelId).put("protected", it.isProtected)) } }.toString())
            // The intersection keeps only ids of restored entries. Multi-playlist mode is enabled
            // when any entry exists, and a download is flagged when anything is active.
            putStringSet("multi_playlist_ids_v1", scopedActive.intersect(validIds)); putBoolean("multi_playlist_enabled_v1", entries.isNotEmpty()); putBoolean("transfer_download_pending", scopedActive.isNotEmpty())
            // The generation counter grows by one on each restore.
            putLong("subscription_content_epoch", epoch); putLong("recovery_ui_generation", prefs.getLong("recovery_ui_generation", 0L) + 1)
            remove("playlist"); remove("playlist_url")
            // Raw playlist text comes back only when no sources were restored and the recovery
            // state belongs to the same epoch.
            if (entries.isEmpty() && value.optLong("recovery_state_epoch", -1) == epoch) {
                if (recovery.has("playlist_url")) putString("playlist_url", recovery.getString("playlist_url"))
                if (recovery.has("playlist")) putString("playlist", recovery.getString("playlist"))
            }
        }.apply { check(commit()) }
        // The installation record is updated only after the player preferences committed. It marks
        // the restored state dirty and the sources as not yet ready.
        installation.edit().putString("local_state_scope", value.getString("content_scope"))
            .putLong("content_epoch", epoch)
            .remove("recovery_restore_pending")
            .remove("sources_backup_hash")
            .remove("recovery_state_hash")
            .remove("transfer_sources_pending").remove("transfer_content_epoch").remove("transfer_replace_sources")
            .remove("transfer_dns_only").putBoolean("recovery_sources_ready", false)
            .putBoolean("recovery_state_dirty", true).apply { check(commit()) }
    }
}
