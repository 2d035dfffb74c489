/*
 * Turns a JSON array of panel playlist entries into validated SavedSource records and merges them
 * into the sources stored in shared preferences. parse checks each entry and, for xtream entries,
 * builds a get.php playlist URL from the base URL and credentials. merge reuses stored ids by
 * matching panelId, replaces earlier panel entries and keeps the user's own ones. It then saves
 * the result and updates the selection and pending-download flags.
 */
package com.cymevia.player

import android.content.Context
import org.json.JSONArray
import java.net.URI
import java.net.URLEncoder
import java.util.UUID

object PanelPlaylistSync {
    fun parse(raw: String): List<SavedSource> {
        val values = JSONArray(raw)
        require(values.length() <= 1000)
        val panelIds = mutableSetOf<String>()
        return buildList {
            for (index in 0 until values.length()) {
                val item = values.getJSONObject(index)
                val panelId = item.getString("id")
                // Duplicate panel ids fail here, because Set.add returns false for an id already
                // seen.
                require(panelId.isNotBlank() && panelId.length <= 80 && panelIds.add(panelId))
                val name = item.getString("name")
                require(name.isNotBlank() && name.length <= 200)
                val data = item.getJSONObject("data")
                val type = data.getString("type")
                require(type == "m3u" || type == "xtream")
                val baseUrl = data.getString("url")
                var url = baseUrl
                val uri = URI(baseUrl)
                require(uri.scheme?.lowercase() in setOf("http", "https") &&
                        !uri.host.isNullOrBlank())
                if (type == "xtream") {
                    require(data.getString("username").isNotBlank() &&
                            data.getString("password").isNotBlank())
                    val path = (uri.path ?: "").trimEnd('/') + "/get.php"
                    url = URI(uri.scheme, uri.authority, path, null, null).toASCIIString() +
                            "?username=" + data.getString("username").encode() +
                            "&password=" + data.getString("password").encode() +
                            "&type=m3u_plus&output=ts"
                }
                // Stable local id derived from the panel id
                val id = UUID.nameUUIDFromBytes("panel:$panelId".toByteArray()).toString()
                add(SavedSource(name, if (type == "xtream") "Xtream Codes" else "M3U URL",
                        url, id, "", panelId, data.optBoolean("protected")))
            }
        }
    }

    fun merge(context: Context, assigned: List<SavedSource>): Boolean {
        val prefs = context.getSharedPreferences("world4k", Context.MODE_PRIVATE)
        val editorSourceCount = JSONArray(prefs.getString("saved_sources_v2", "[]") ?: "").length()
        val editorSources = loadSavedSources(prefs.getString("saved_sources_v2", "[]") ?: "")
        // If the loaded list and the raw JSON array differ in size, merge throws instead of
        // overwriting stored sources.
        require(editorSources.size == editorSourceCount)
        val withStableIds = assigned.map { source ->
            val stable = editorSources.firstOrNull {
                it.panelId.isNotBlank() && it.panelId == source.panelId
            }
            if (stable == null) source else source.copy(id = stable.id)
        }
        // User-added entries (empty panelId) come first, and all earlier panel entries are
        // replaced by the assigned ones.
        val next = editorSources.filter { it.panelId.isEmpty() } + withStableIds
        // Returns false without writing when nothing changed.
        if (next == editorSources) return false
        // Only panel sources not stored before are added to the selection, and existing selections
        // are kept.
        val selected = prefs.getStringSet("multi_playlist_ids_v1", emptySet()).orEmpty() +
                withStableIds.filter { source -> editorSources.none { it.panelId == source.panelId } }
                    .map { it.id }
        // Drops selected ids whose source no longer exists.
        val normalized = selected.intersect(next.map { it.id }.toSet())
        saveSources(context, next)
        prefs.edit()
            .putStringSet("multi_playlist_ids_v1", normalized)
            .putBoolean("multi_playlist_enabled_v1", normalized.isNotEmpty())
            .putBoolean("panel_download_pending", assigned.isNotEmpty())
            .apply()
        return true
    }

    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")
}
