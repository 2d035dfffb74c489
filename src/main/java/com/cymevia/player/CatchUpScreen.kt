/*
 * Shows the channels that carry archive (catch-up) metadata, lets the user pick one, and turns a
 * guide entry or a recent time window into a playback URL passed to onPlay. One LaunchedEffect
 * syncs the channel list through CatchUpRepository, keyed on the content of entries and sources
 * and on the syncRequest counter. A second effect loads the selected channel's programme guide,
 * keyed on that channel's identity and the same counter, so a manual sync reruns both. The
 * selection survives as the string form of catchupIdentity, and the screen is kept awake while
 * either load runs.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

/**
 * The four fields together identify a channel everywhere on this screen: deduplication, the saved
 * selection, lazy-list keys and effect keys. Two channels equal on all four become one row. The
 * selection key is this list's toString, such as "[src, url, name, group]".
 */
internal fun catchupIdentity(channel: Channel): List<String> = listOf(
    channel.sourceId,
    channel.url,
    channel.name,
    channel.group,
)

/**
 * The screen takes the raw Live TV entries and sources, hands synced entries back through
 * onSynced, and calls onPlay with the original channel plus a derived archive channel, or onLive
 * with the channel alone.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun CatchUpScreen(
    entries: List<Channel>,
    sources: List<SavedSource>,
    activeUrl: String,
    repository: CatchUpRepository,
    onSynced: (List<Channel>) -> Unit,
    onPlay: (Channel, Channel) -> Unit,
    onLive: (Channel) -> Unit,
) {
    // Starts as the unsynced entries and is replaced by each sync outcome. Only the selection key
    // below is saveable; this list is rebuilt after the state is recreated.
    var syncedChannels by remember { mutableStateOf(entries) }
    var syncing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // 0 means only the automatic sync has run. Each press of the sync button increments it, which
    // restarts both effects and makes later syncs forced.
    var syncRequest by remember { mutableIntStateOf(0) }
    // An empty key matches no identity, so the first archive channel is shown until the user picks
    // one.
    var selectedChannelKey by rememberSaveable { mutableStateOf("") }
    var programmes by remember { mutableStateOf(emptyList<ArchiveProgramme>()) }
    var loadingGuide by remember { mutableStateOf(false) }
    var guideError by remember { mutableStateOf("") }

    // Effect keys compare these lists by content, so a new entries list with the same channels
    // does not start another sync.
    val entriesIdentity = entries.map { channel ->
        catchupIdentity(channel)
    }
    val sourceIdentity = sources.map { source ->
        source.id to source.url
    }
    // force is false only while syncRequest is 0. After one manual press, a sync started by
    // changed entries is also forced.
    LaunchedEffect(entriesIdentity, sourceIdentity, syncRequest) {
        syncing = true
        try {
            val outcome = repository.sync(
                entries = entries,
                sources = sources,
                activeUrl = activeUrl,
                force = syncRequest > 0,
            )
            syncedChannels = outcome.entries
            onSynced(outcome.entries)
            // For example, 2 unavailable sources give "2 source(s) unavailable • Retry Sync",
            // while the partial result is still applied.
            error = if (outcome.unavailableSources > 0) {
                "${outcome.unavailableSources} source(s) unavailable • Retry Sync"
            } else {
                ""
            }
        } catch (cancelled: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type, so it is rethrown here.
            // When a key change restarts the effect, the generic handler below must not overwrite
            // the list with a failure message.
            throw cancelled
        } catch (_: Exception) {
            // A failed sync falls back to the caller's unsynced entries, so channels that already
            // carry catch-up metadata stay usable.
            syncedChannels = entries
            error = "Archive sync unavailable • Retry Sync"
        } finally {
            // Runs on success, failure and cancellation, so the button label and the keep-awake
            // flag cannot stay stuck.
            syncing = false
        }
    }

    // distinctBy keeps the first channel for each identity, which makes the list keys below
    // unique.
    val archiveChannels = syncedChannels
        .filter { channel -> channel.catchup != null }
        .distinctBy { channel -> catchupIdentity(channel) }
    // If the saved key no longer matches a channel, for example after a sync removed it, the first
    // channel is shown. The stored key is left unchanged.
    val selectedChannel = archiveChannels.firstOrNull { channel ->
        catchupIdentity(channel).toString() == selectedChannelKey
    } ?: archiveChannels.firstOrNull()

    // Keyed on identity rather than the object. A resync that yields an equal channel does not
    // reload the guide, but a syncRequest change does.
    LaunchedEffect(
        selectedChannel?.let { channel ->
            catchupIdentity(channel)
        },
        syncRequest,
    ) {
        // Clears the previous channel's guide and error first, so stale entries never appear under
        // a newly selected channel.
        programmes = emptyList()
        guideError = ""
        // The local val allows the smart cast after the null check.
        val channel = selectedChannel
        if (channel == null) {
            return@LaunchedEffect
        }
        loadingGuide = true
        try {
            programmes = repository.programmes(channel, sources, activeUrl)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            guideError = "Provider guide unavailable. Recent replay is still available below."
        } finally {
            loadingGuide = false
        }
    }

    // Builds the URL for a programme window. A null result shows a message in the guide error
    // line. Otherwise the derived channel gets the programme title appended to its name, the
    // archive URL, and no catchup metadata.
    fun replay(channel: Channel?, programme: ArchiveProgramme) {
        if (channel == null) {
            return
        }
        val url = repository.playback(channel, programme, sources, activeUrl)
        if (url == null) {
            guideError = "Archive URL format or requested time is unavailable for this source."
        } else {
            onPlay(channel, channel.copy(name = "${channel.name} • ${programme.title}", url = url, catchup = null))
        }
    }

    // Holds the screen awake while a sync or a guide load is in progress.
    ContentLoadingScreenAwake(syncing || loadingGuide)

    Column(
        Modifier.fillMaxSize().testTag("catchup_page"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Catch Up • ${archiveChannels.size} channels", color = Color(0xFFFFC34D), fontSize = 14.sp, lineHeight = 18.sp)
            CompactAction(
                if (syncing) "Syncing…" else "Sync Live TV",
            ) {
                // Presses during a sync are ignored, so one press adds at most one to the counter.
                if (!syncing) {
                    syncRequest += 1
                }
            }
        }
        if (error.isNotBlank()) {
            Text(error, color = Color.LightGray, fontSize = 10.sp)
        }
        if (archiveChannels.isEmpty()) {
            Text(
                text = if (syncing) {
                    "Checking archive metadata from your Live TV sources…"
                } else {
                    "No archive-enabled channels found in the current Live TV sources. The provider must supply archive metadata."
                },
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        } else {
            // The channel list and the detail pane split the remaining height in a 43/57 width
            // ratio.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                LazyColumn(
                    Modifier.weight(0.43f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The stringified identity is unique here because of the distinctBy above.
                    items(
                        count = archiveChannels.size,
                        key = { index ->
                            catchupIdentity(archiveChannels[index]).toString()
                        },
                    ) { index ->
                        val channel = archiveChannels[index]
                        // Reference equality works because selectedChannel is taken from this same
                        // archiveChannels list during this composition.
                        val selected = channel === selectedChannel
                        TextButton(
                            {
                                selectedChannelKey = catchupIdentity(channel).toString()
                            },
                            Modifier.fillMaxWidth().height(42.dp),
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if (selected) Color(0xFF174B61) else Color(0xFF202020),
                                contentColor = if (selected) Color(0xFFFFD166) else Color.White,
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The tag is derived from the channel name through TestNaming.slug
                                // so that UI tests can find each row.
                                SourceOrb(channel.name, Modifier.size(30.dp).semantics { testTagsAsResourceId = true }.testTag("catchup_channel_${TestNaming.slug(channel.name)}"), textSize = 8.sp)
                                Text(
                                    text = "${channel.name} • ${channel.group}",
                                    modifier = Modifier.weight(1f),
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                Column(Modifier.weight(0.57f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    selectedChannel?.let { channel ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text(channel.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 12.sp, maxLines = 1)
                            CompactAction("Live") { onLive(channel) }
                        }
                        Text("Replay recent time", color = Color.LightGray, fontSize = 10.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // Each preset replays a window ending now. For "2h", end is the
                            // current epoch second and start is end minus 120 × 60, which is 7200
                            // seconds earlier.
                            listOf(30 to "30m", 60 to "1h", 120 to "2h", 360 to "6h").forEach { (minutes, label) ->
                                CompactAction(label, modifier = Modifier.weight(1f), enabled = !loadingGuide) {
                                    val end = System.currentTimeMillis() / 1000L
                                    replay(channel, ArchiveProgramme("Replay $label", end - minutes * 60L, end))
                                }
                            }
                        }
                    }
                    if (guideError.isNotBlank()) {
                        Text(guideError, color = Color.LightGray, fontSize = 10.sp, lineHeight = 13.sp)
                    }
                    if (loadingGuide) {
                        Text("Loading provider archive guide…", color = Color.White, fontSize = 11.sp)
                    }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // The hint also appears after a guide failure, because the failure leaves
                        // programmes empty and loadingGuide false.
                        if (programmes.isEmpty() && !loadingGuide) {
                            item {
                                Text(
                                    "No provider guide entries returned for this channel. Use the recent replay buttons.",
                                    color = Color.LightGray,
                                    fontSize = 10.sp,
                                    lineHeight = 14.sp,
                                )
                            }
                        }
                        // The key combines start, end and title, so a refreshed guide keeps item
                        // identity for matching programmes.
                        items(
                            count = programmes.size,
                            key = { index ->
                                programmes[index].let { programme ->
                                    "${programme.start}|${programme.end}|${programme.title}"
                                }
                            },
                        ) { index ->
                            val programme = programmes[index]
                            // replay uses selectedChannel as captured in this composition. The
                            // enabled flag blocks clicks when there is no selection.
                            TextButton(
                                { replay(selectedChannel, programme) },
                                Modifier.fillMaxWidth().height(38.dp),
                                enabled = selectedChannel != null,
                                colors = ButtonDefaults.textButtonColors(containerColor = Color(0xFF202020), contentColor = Color.White),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 3.dp),
                            ) {
                                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                                    Text("${programme.startLabel} - ${programme.endLabel}", color = Color(0xFFFFD166), fontSize = 8.sp, maxLines = 1)
                                    Text(programme.title, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // A blank description is skipped, leaving a two-line entry.
                                    if (programme.description.isNotBlank()) {
                                        Text(programme.description, color = Color.LightGray, fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
