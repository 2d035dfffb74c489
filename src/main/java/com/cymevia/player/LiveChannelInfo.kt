/*
 * Loads a live channel's programme guide from its Xtream provider and shows it on the channel's
 * info card. liveGuide builds the get_simple_data_table request from the channel's URL and stream
 * id, calls fetch, and turns the JSON rows into programmes that have not ended by `now`.
 * LiveChannelInfo shows either the channel's details or that guide, depending on showEpg. The
 * guide is loaded on the IO dispatcher through produceState, keyed on the channel's URL, source id
 * and showEpg. Any change of those keys starts a new load and first resets the guide to null, so
 * Loading shows again.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The provider guide of a live channel (Xtream get_simple_data_table): the programmes that have
 * not ended by now, earliest first. A channel without an Xtream stream address has no guide.
 */
internal fun liveGuide(
    channel: Channel,
    now: Long,
    fetch: (String) -> String = { downloadArchiveJson(it) },
): List<ArchiveProgramme> {
    // When no account can be derived from the channel URL, the guide is empty and fetch is never
    // called.
    val account = xtreamAccount(channel.url) ?: return emptyList()
    // A blank stream id also ends the call before any request is made.
    val streamId = archiveStreamId(channel).takeIf(String::isNotBlank) ?: return emptyList()
    // A response without an epg_listings array gives an empty guide. A body that is not a JSON
    // object makes the JSONObject constructor throw, and the caller sees that exception.
    val rows = JSONObject(fetch(account.api("get_simple_data_table", streamId))).optJSONArray("epg_listings") ?: JSONArray()
    // Rows that are not objects or have bad times are dropped. Rows with the same start, end and
    // title keep only the first one. The stable sort by start keeps provider order for equal
    // starts.
    return (0 until rows.length()).mapNotNull { index ->
        val row = rows.optJSONObject(index) ?: return@mapNotNull null
        // A missing timestamp reads as 0, which the next check rejects.
        val start = row.optLong("start_timestamp"); val end = row.optLong("stop_timestamp")
        // Times are in seconds, as is `now`. With now=1000, a row 900–1100 is kept because it is
        // on air, while 900–1000 is dropped because end <= now.
        if (start <= 0 || end <= start || end <= now) return@mapNotNull null
        archiveProgramme(row, start, end)
    }.distinctBy { Triple(it.start, it.end, it.title) }.sortedBy { it.start }
}

/**
 * The info card of the selected live channel. While showEpg is set the card shows the channel's
 * guide instead, with Close to return to the details.
 */
@Composable
internal fun LiveChannelInfo(channel: Channel?, showEpg: MutableState<Boolean>) {
    // Without a channel, the function returns before produceState, so nothing is fetched.
    if (channel == null) {
        Box(Modifier.fillMaxSize().padding(10.dp), contentAlignment = Alignment.Center) {
            Text(tr("Select a channel"), color = Muted, fontSize = 12.sp)
        }
        return
    }
    val epg = showEpg.value
    // null while the guide loads; a failed load shows as an empty guide.
    val guide by produceState<List<ArchiveProgramme>?>(null, channel.url, channel.sourceId, epg) {
        // Set first so that a key change shows Loading instead of the previous channel's guide.
        value = null
        // In details mode the guide is an empty list and no request is made.
        value = if (!epg) emptyList() else withContext(Dispatchers.IO) {
            // Dividing the milliseconds by 1000 gives seconds, the same unit as the guide's
            // timestamps. Any failure becomes an empty list.
            runCatching { liveGuide(channel, System.currentTimeMillis() / 1000L) }.getOrDefault(emptyList())
        }
    }
    Column(
        Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // weight(1f) gives the name only the width left over, so the Close action keeps its room.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                channel.name,
                color = Gold,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                softWrap = false,
                modifier = Modifier.weight(1f).scrollingName(),
            )
            // Clearing showEpg changes a produceState key, and the card returns to the details.
            if (epg) CompactAction("Close") { showEpg.value = false }
        }
        Text(
            "${channel.group} • ${channel.sourceName}",
            color = Muted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Each detail line appears only when its value is present.
        if (!epg) {
            channel.channelNumber?.let { number ->
                Text("${tr("Channel")} $number", color = Color.White, fontSize = 11.sp)
            }
            qualityName(channel.name)?.let { quality ->
                Text(quality.label, color = Color.White, fontSize = 11.sp)
            }
            // A catch-up with 0 or fewer days shows the label without a day count.
            channel.catchup?.let { catchup ->
                Text(
                    if (catchup.days > 0) "${tr("Catch Up")} • ${catchup.days} ${tr("days")}" else tr("Catch Up"),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        } else {
            // `guide` is a delegated property and cannot be smart-cast, so a local copy is taken
            // for the null check below.
            val programmes = guide
            when {
                programmes == null -> Text(tr("Loading…"), color = Color.White, fontSize = 11.sp)
                programmes.isEmpty() -> Text(tr("No guide entries for this channel."), color = Color.LightGray, fontSize = 11.sp)
                else -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The key uses the same start|end|title triple that liveGuide deduplicates on,
                    // so keys are unique within the list.
                    items(programmes, key = { "${it.start}|${it.end}|${it.title}" }) { programme ->
                        Column {
                            Text(
                                "${programme.startLabel} - ${programme.endLabel}  ${programme.title}",
                                color = Color.White,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Blank descriptions add no second line.
                            if (programme.description.isNotBlank()) {
                                Text(
                                    programme.description,
                                    color = Color.LightGray,
                                    fontSize = 9.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
