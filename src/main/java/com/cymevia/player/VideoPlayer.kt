/*
 * Plays one item full screen by binding an ExoPlayer to a PlayerView and drawing one control deck
 * and at most one dialog over the video. Remembered Compose state objects carry the shared state:
 * player listeners and a 250 ms polling loop write them, and the decks, the seek bar and the
 * dialogs read them. Setup runs in a fixed order. A dispose effect saves and releases, a second
 * effect registers listeners, a launched effect prepares the stream, and further effects poll the
 * player, hide the controls after a delay and move focus. Keys pass through one preview handler on
 * the root box: live zapping comes first, then the on-demand key handler, then the reveal gate.
 * PlaybackSeekBar is the fallback bar, and it keeps a drag as a preview until the drag ends.
 */
package com.cymevia.player

import android.content.Context
import android.os.SystemClock
import android.util.TypedValue
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * Full-screen playback of [item] from [streamUrl]. [category] is the media kind ("Live TV",
 * "Movies", "Series", or another kind such as "Trailer" or a catch-up) and picks the controls: the
 * live deck with a [liveBinding], the VOD deck with a [vodBinding], else a play/seek bar.
 *
 * [sharedPlayer] is adopted when given and stays alive; otherwise a player is created for the item
 * and released when it leaves. Live: Up/Down call [onZap] with -1/+1 while the deck is hidden;
 * [variants] are the channel's other sources and qualities, and [onSwitchSource] plays one of them
 * (also picked by the automatic quality). On-demand media start at the binding's saved position;
 * [onSaved] receives (position, duration) on exit, stop and seek, [onWatchObserved] the watch
 * reports (pause, exit, every 10 s of play). At the end a series episode plays the binding's next
 * episode; other media call [onEnded]. Back calls [onClose]. [accessLaunchStartedAt] is the launch
 * time the content access check uses when the screen starts again. [remoteMode] is true when keys
 * come from a remote at first; a touch turns it off and a key turns it on. A trailer
 * ([isTrailer]) starts from the beginning with the play/seek bar.
 */
@Composable
fun VideoPlayer(
    streamUrl: String,
    modifier: Modifier = Modifier,
    item: Channel,
    variants: List<Channel> = emptyList(),
    onZap: (Int) -> Unit = {},
    sharedPlayer: ExoPlayer? = null,
    category: String,
    onSwitchSource: (Channel) -> Unit = {},
    liveBinding: LiveBrowseBinding? = null,
    vodBinding: VodBrowseBinding? = null,
    accessLaunchStartedAt: Long = 0L,
    onSaved: (Long, Long) -> Unit = { _, _ -> },
    isTrailer: Boolean = false,
    onClose: () -> Unit,
    onWatchObserved: (Long, Long) -> Unit = { _, _ -> },
    onEnded: () -> Unit = {},
    remoteMode: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Every player setting below is read from this private preferences file, opened once per
    // context.
    val prefs = remember(context) { context.getSharedPreferences("world4k", Context.MODE_PRIVATE) }
    // Only the exact string "Live TV" selects live behaviour; every other category, trailers
    // included, takes the on-demand paths.
    val isLive = category == "Live TV"
    // This key restarts the remembers and effects keyed on it, so a new item gets fresh
    // observation, cues and resume position.
    val itemKey = remember(item) { mediaItemKey(item) }
    // Live URLs pass through liveStreamUrl with the saved stream format, falling back to "Auto"
    // when the stored value is null; on-demand URLs play unchanged.
    val playUrl = if (isLive) liveStreamUrl(streamUrl, prefs.getString("live_stream_format", "Auto") ?: "Auto") else streamUrl
    // A created player belongs to one item, so leaving the item saves and releases it.
    val player = remember(sharedPlayer, itemKey) { sharedPlayer ?: ExoPlayer.Builder(context).build() }
    // Computed once per item. It is 0 for live media, trailers, a missing binding or a progress
    // not above 0; otherwise it is the binding's saved position. The prepare effect passes it to
    // setMediaItem as the start position.
    val resumeAt = remember(itemKey) {
        vodBinding?.takeIf { !isLive && !isTrailer && vodProgress(item, it.positions, it.durations) > 0f }
            ?.let { savedPosition(item, it.positions) } ?: 0L
    }

    // These holders let the long-lived effects and listeners call the newest callbacks without
    // restarting when the caller passes new lambdas.
    val currentOnSaved = rememberUpdatedState(onSaved)
    val currentWatchObserved = rememberUpdatedState(onWatchObserved)
    val currentOnEnded = rememberUpdatedState(onEnded)
    // The completion listener reads the next-episode callback through this holder, so it follows
    // binding changes made after registration.
    val currentNextEpisode = rememberUpdatedState(vodBinding?.nextEpisode)
    val currentSwitchSource = rememberUpdatedState(onSwitchSource)
    val playbackMessage = remember { mutableStateOf("") }
    val playingNow = remember { mutableStateOf(false) }
    val audioGroups = remember { mutableStateOf<List<Tracks.Group>>(emptyList()) }
    val subtitleGroups = remember { mutableStateOf<List<Tracks.Group>>(emptyList()) }
    // Width and height start at 0; the resolution text stays empty until the listener reports a
    // width above 0.
    val videoWidth = remember { mutableIntStateOf(0) }
    val videoHeight = remember { mutableIntStateOf(0) }
    val vodPosition = remember { mutableLongStateOf(0L) }
    val vodDuration = remember { mutableLongStateOf(0L) }
    val seekable = remember { mutableStateOf(false) }
    // The value -1 means no drag is in progress; any value in 0..1 is a drag preview that the seek
    // bar shows in place of the real position.
    val seekPreview = remember { mutableFloatStateOf(-1f) }
    val controlsVisible = remember { mutableStateOf(true) }
    // Bumped on each interaction so the auto-hide effect, which is keyed on it, restarts its
    // countdown even while the controls are already visible.
    val interactionSerial = remember { mutableIntStateOf(0) }
    val aspectMode = remember { mutableStateOf(prefs.getString("playback_aspect_ratio", "Default") ?: "Default") }
    val showAspectDialog = remember { mutableStateOf(false) }
    // Remote mode, set by any key-down and cleared by a tap on the video.
    val remote = remember { mutableStateOf(remoteMode) }
    // Name of the open dialog ("Audio", "Subs", "Quality", "Sources", "Info" or "Online Subs"), or
    // null when none is open.
    var panel by remember { mutableStateOf<String?>(null) }
    var vodSidebar by remember { mutableStateOf<String?>(null) }
    var liveSidebarOpen by remember { mutableStateOf(false) }
    var liveNavigation by remember { mutableStateOf(LiveNavigation(liveBinding?.category.orEmpty())) }
    var editing by remember { mutableStateOf(false) }
    // Downloaded subtitle cues, keyed on the item so a new item starts without them; an empty list
    // means the stream's own subtitles are in use.
    var onlineCues by remember(itemKey) { mutableStateOf<List<OnlineCue>>(emptyList()) }
    // Auto quality is on by default; picking a fixed quality in the Quality panel turns it off,
    // and picking "Auto" turns it back on.
    var autoQuality by remember { mutableStateOf(true) }
    val qualityPolicy = remember { QualityAutoPolicy() }
    val revealGate = remember { VodRevealGate() }
    val rootFocus = remember { FocusRequester() }
    // Read once; the default of 5 gives a 5000 ms auto-hide delay.
    val hideSeconds = remember { prefs.getInt("player_controls_hide_seconds", 5) }
    val subtitlesEnabled = remember { prefs.getBoolean("subtitles_enabled", true) }
    val subtitlesSize = remember { prefs.getInt("subtitles_size", 24) }
    val subtitlesColor = remember { prefs.getInt("subtitles_color", android.graphics.Color.WHITE) }
    val subtitlesBackground = remember { prefs.getInt("subtitles_background", 0x80000000.toInt()) }
    // The watch-report clock restarts at the current elapsed time for each player and item pair.
    val watchObservation = remember(player, itemKey) { PlaybackWatchObservation(false, SystemClock.elapsedRealtime()) }
    val qualityVariants = remember(item, variants) { channelQualityVariants(item, variants) }
    val currentQualityVariants = rememberUpdatedState(qualityVariants)
    // An open dialog or sidebar stops auto-hide and the focus grab; while a dialog is open the key
    // handler also passes every key on.
    val dialogOpen = panel != null || showAspectDialog.value
    val sidebarOpen = vodSidebar != null || liveSidebarOpen
    // Every deck action calls this to show the controls and restart the hide countdown.
    val interact: () -> Unit = { controlsVisible.value = true; interactionSerial.intValue++ }
    val togglePause: () -> Unit = { if (player.isPlaying) player.pause() else player.play(); interact() }
    val seekTo: (Long) -> Unit = { target -> jumpTo(player, vodPosition, currentOnSaved, controlsVisible, interactionSerial, target) }

    // Declared before the listeners, so on leaving they are removed before the player is released.
    DisposableEffect(player, itemKey) {
        // Save and watch reports go through the updated-state holders, so the values sent on
        // disposal reach the newest callbacks; sharedPlayer is passed along as well.
        PlaybackDisposeEffect(isLive, player, { position, duration ->
            currentOnSaved.value(position, duration)
        }, watchObservation, { position, duration ->
            currentWatchObserved.value(position, duration)
        }, sharedPlayer)
    }
    DisposableEffect(player, itemKey) {
        val listener = PlayerListener(playbackMessage, watchObservation, isLive, player, playingNow,
            currentWatchObserved, audioGroups, subtitleGroups, videoWidth, videoHeight)
        // At the end, a "Series" item with a next-episode callback plays the next episode. Any
        // other case calls onEnded, for example a movie, or the last episode when the binding has
        // no next one.
        val completion = EpisodeEndListener {
            currentNextEpisode.value?.takeIf { category == "Series" }?.invoke() ?: currentOnEnded.value()
        }
        player.addListener(listener)
        player.addListener(completion)
        // Listeners only hear later changes, so the current tracks, video size and playing flag
        // are pushed once by hand. Without this an adopted, already playing player would show no
        // tracks or size.
        listener.onTracksChanged(player.currentTracks)
        listener.onVideoSizeChanged(player.videoSize)
        playingNow.value = player.isPlaying
        // The returned disposal removes both listeners.
        PlayerListenerDisposeEffect(player, listener, completion)
    }
    // Keyed on the lifecycle owner and the player, so it is re-registered when either changes.
    DisposableEffect(lifecycleOwner, player,
        effect = PlayerLifecycleEffectLambda(lifecycleOwner, player, context, accessLaunchStartedAt, currentOnSaved))
    PlaybackScreenAwake(player)

    // Restarts when the player or the URL changes, for example after a source or quality switch.
    LaunchedEffect(player, playUrl) {
        // An adopted player already on this stream keeps playing; anything else is prepared anew.
        val current = player.currentMediaItem?.localConfiguration?.uri?.toString()
        // An adopted player in STATE_READY on the same URL is left alone. The same URL in
        // STATE_IDLE, or any other URL, is set again at resumeAt and prepared.
        if (current != playUrl || player.playbackState == Player.STATE_IDLE) {
            playbackMessage.value = ""
            player.setMediaItem(MediaItem.fromUri(playUrl), resumeAt)
            player.prepare()
        }
        // The subtitle setting is applied on every run, whether or not the media was prepared
        // again.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled).build()
        player.playWhenReady = true
    }
    // The polling loop runs every 250 ms and is cancelled when the player or item changes; the
    // seek bar, decks and online cues all read the values it writes.
    LaunchedEffect(player, itemKey) {
        while (true) {
            val now = SystemClock.elapsedRealtime()
            vodPosition.longValue = player.currentPosition.coerceAtLeast(0)
            // An unknown duration (C.TIME_UNSET) and negative values both show as 0, which
            // disables seeking in the seek bar.
            vodDuration.longValue = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0) ?: 0L
            seekable.value = player.isCurrentMediaItemSeekable
            // On-demand media only, and only while playing; shouldReport decides from the elapsed
            // clock whether a report is due now.
            if (!isLive && player.isPlaying && watchObservation.shouldReport(now)) {
                currentWatchObserved.value(vodPosition.longValue, vodDuration.longValue)
            }
            // While playback is not requested, the policy's observation is paused rather than fed.
            // Otherwise it gets the buffering, playing and error flags, and any channel it returns
            // is played through onSwitchSource.
            if (isLive && autoQuality) {
                if (!player.playWhenReady) qualityPolicy.pauseObservation()
                else qualityPolicy.next(currentQualityVariants.value, item.url, player.playbackState == Player.STATE_BUFFERING,
                    player.isPlaying, player.playerError != null, now)?.let { currentSwitchSource.value(it) }
            }
            delay(250)
        }
    }
    // Any key change cancels the pending delay and starts it again. Example: with hideSeconds 5,
    // every key press that bumps the serial pushes the hide back by another 5000 ms. The controls
    // hide only while playing and while no sidebar, dialog or edit is open.
    LaunchedEffect(controlsVisible.value, interactionSerial.intValue, sidebarOpen, dialogOpen, editing, playingNow.value) {
        if (controlsVisible.value && !sidebarOpen && !dialogOpen && !editing && playingNow.value) {
            delay(hideSeconds * 1_000L)
            controlsVisible.value = false
        }
    }
    LaunchedEffect(controlsVisible.value, sidebarOpen, dialogOpen) {
        // With the controls gone the screen itself takes focus, so keys still reach it.
        if (!controlsVisible.value && !sidebarOpen && !dialogOpen) {
            // Waits one frame so the root box's focusable state, which depends on the same values,
            // is applied before focus is requested; runCatching drops a failed request.
            withFrameNanos {}
            runCatching { rootFocus.requestFocus() }
        }
    }
    BackHandler(onBack = onClose)

    // The handler is built on each composition and given the current duration and position
    // holders.
    val keyHandler = KeyHandler(player, vodDuration, vodPosition, currentOnSaved, controlsVisible, interactionSerial, seekPreview)
    val onKey: (KeyEvent) -> Boolean = onKey@{ event ->
        val down = event.type == KeyEventType.KeyDown
        // Back, Escape and every key while a dialog is open return false, so BackHandler and the
        // dialog receive them.
        if (event.key == Key.Back || event.key == Key.Escape || dialogOpen) return@onKey false
        val hidden = !controlsVisible.value && !sidebarOpen
        // Zapping works only when the controls and sidebar are hidden: Up gives -1 and Down gives
        // +1. Only the key-down zaps, but the key-up is consumed too.
        if (isLive && hidden && (event.key == Key.DirectionUp || event.key == Key.DirectionDown)) {
            if (down) onZap(if (event.key == Key.DirectionUp) -1 else 1)
            return@onKey true
        }
        if (!isLive && hidden && keyHandler(event)) return@onKey true
        // The gate gets the key code, the key-down flag, whether the controls are showing, and
        // remote mode, which is always true for live media.
        val consumed = revealGate.consume(event.nativeKeyEvent.keyCode, down, !hidden, isLive || remote.value)
        if (down) remote.value = true
        // A consumed key shows the controls; an unconsumed key-down while they are visible only
        // restarts the hide countdown.
        if (consumed) interact() else if (down && !hidden) interactionSerial.intValue++
        consumed
    }

    Box(
        modifier
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent(onKey)
            .focusable(!controlsVisible.value && !sidebarOpen)
            .testTag("video_player"),
    ) {
        // "16:9" and "4:3" size the view box to that ratio; every other mode fills the screen.
        val videoModifier = when (aspectMode.value) {
            "16:9" -> Modifier.aspectRatio(16f / 9f)
            "4:3" -> Modifier.aspectRatio(4f / 3f)
            else -> Modifier.fillMaxSize()
        }
        // On each update the video view is attached to the player and gets its resize mode. The
        // forced ratios fill their fixed box, "Zoom" crops and any other mode fits. The view also
        // gets the saved subtitle colours with a black outline at a fixed sp size.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    // The Compose decks replace PlayerView's own controller.
                    useController = false
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            modifier = videoModifier.align(Alignment.Center).pointerInput(Unit) {
                // A tap leaves remote mode and toggles the controls.
                detectTapGestures {
                    remote.value = false
                    controlsVisible.value = !controlsVisible.value
                    interactionSerial.intValue++
                }
            },
            update = { view ->
                LiveVideoTargets.attach(player, view)
                view.resizeMode = when (aspectMode.value) {
                    "16:9", "4:3" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "Zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                view.subtitleView?.setStyle(CaptionStyleCompat(subtitlesColor, subtitlesBackground,
                    android.graphics.Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, android.graphics.Color.BLACK, null))
                view.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitlesSize.toFloat())
            },
            onRelease = { view -> LiveVideoTargets.detach(player, view) },
        )
        // Online cues are drawn as Compose text at the polled position, so they change at most
        // every 250 ms.
        if (onlineCues.isNotEmpty()) {
            val cue = OnlineSubtitleCore.cueAt(onlineCues, vodPosition.longValue)
            if (cue.isNotEmpty()) {
                Text(cue, Modifier.align(Alignment.BottomCenter).padding(start = 48.dp, end = 48.dp, bottom = 72.dp)
                    .background(Color(subtitlesBackground)).padding(horizontal = 8.dp, vertical = 2.dp).testTag("online_subtitle"),
                    color = Color(subtitlesColor), fontSize = subtitlesSize.sp, textAlign = TextAlign.Center)
            }
        }
        if (playbackMessage.value.isNotBlank()) {
            Text(playbackMessage.value, Modifier.align(Alignment.TopCenter).padding(top = 64.dp, start = 24.dp, end = 24.dp)
                .background(PlayerPanelBackground).padding(horizontal = 12.dp, vertical = 8.dp).testTag("playback_message"),
                color = Color.White, textAlign = TextAlign.Center)
        }
        when {
            // The first matching case wins. A live item without a live binding, or a trailer,
            // falls through to the seek bar, which shows only while the controls are visible.
            isLive && liveBinding != null -> StableLiveDeck(
                liveBinding, item, liveNavigation, { liveNavigation = it }, liveSidebarOpen, controlsVisible.value,
                { section -> liveNavigation = liveNavigation.section(section); liveSidebarOpen = true; interact() },
                { liveSidebarOpen = false; interact() }, interact, playingNow.value, togglePause,
                { panel = "Subs" }, { panel = "Audio" }, { panel = "Quality" }, { panel = "Sources" },
                { showAspectDialog.value = true },
            )
            // The deck builder returns a composable lambda that is invoked at once.
            !isLive && !isTrailer && vodBinding != null -> StableVodDeckLambda6(
                vodBinding, item, category, controlsVisible.value, vodSidebar, dialogOpen, playingNow.value,
                vodPosition.longValue, vodDuration.longValue, seekable.value,
                { sidebar -> vodSidebar = sidebar; interact() }, { vodSidebar = null; interact() }, onClose, interact,
                { editing = it }, togglePause, seekTo,
                { panel = "Info" }, { panel = "Subs" }, { panel = "Audio" }, { panel = "Quality" },
                { showAspectDialog.value = true }, { panel = "Online Subs" },
            )()
            controlsVisible.value -> PlaybackSeekBar(item.name, playingNow, vodPosition, vodDuration, seekable.value,
                seekPreview, togglePause, seekTo, interact, Modifier.align(Alignment.BottomCenter))
        }
    }

    // Example: a 1920 by 1080 stream shows as "1920×1080"; before a size is known it is empty.
    val resolution = if (videoWidth.intValue > 0) "${videoWidth.intValue}×${videoHeight.intValue}" else ""
    // Closing a panel also counts as an interaction, so the controls reappear and the countdown
    // restarts.
    val closePanel: () -> Unit = { panel = null; interact() }
    when (panel) {
        "Audio" -> {
            // Supported tracks are flattened into (group, track) pairs; the dialog's index points
            // back into this same list.
            val tracks = audioGroups.value.flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
            // Audio counts as automatic when no audio override is set; choosing one replaces it,
            // and Automatic clears it.
            AudioTracksDialog(
                tracks = tracks.mapIndexed { index, (group, track) -> group.getTrackFormat(track).audioTrackChoice(index, group.isTrackSelected(track)) },
                automatic = player.trackSelectionParameters.overrides.keys.none { it.type == C.TRACK_TYPE_AUDIO },
                onAutomatic = {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()
                    closePanel()
                },
                onSelect = { index ->
                    val (group, track) = tracks[index]
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track)).build()
                    closePanel()
                },
                onClose = closePanel,
            )
        }
        "Subs" -> {
            // Text disabled on the player means subtitles are off.
            val textOff = C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes
            val tracks = subtitleGroups.value.flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
            // "Off" is marked only when text is disabled and no online cues are loaded; choosing
            // it drops the cues and disables text.
            val options = listOf(SourcePanelOption("Off", textOff && onlineCues.isEmpty()) {
                onlineCues = emptyList()
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            }) + tracks.mapIndexed { index, (group, track) ->
                SourcePanelOption(subtitleTrackLabel(group.getTrackFormat(track), index), !textOff && group.isTrackSelected(track)) {
                    // A stream track drops the online cues, enables text again and overrides the
                    // selection to that track.
                    onlineCues = emptyList()
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, track)).build()
                }
            }
            ChannelSourcesPanel("Subtitles", item.name, resolution, item.sourceName, options, closePanel)
        }
        "Quality" -> if (qualityVariants.isEmpty()) {
            // With no quality variants, only a card with the current resolution is shown.
            ChannelQualityCard(item.name, item.logo, resolution, closePanel)
        } else {
            // "Auto" is marked while auto quality is on. A variant is marked only when auto is off
            // and its URL matches the playing one.
            val options = listOf(SourcePanelOption("Auto", autoQuality) { autoQuality = true }) +
                qualityVariants.map { variant ->
                    SourcePanelOption(qualityName(variant.name)?.label ?: variant.name, !autoQuality && variant.url == item.url) {
                        autoQuality = false
                        // Choosing the quality already playing only turns auto off.
                        if (variant.url != item.url) onSwitchSource(variant)
                    }
                }
            ChannelSourcesPanel("Quality", item.name, resolution, item.sourceName, options, closePanel)
        }
        "Sources" -> ChannelSourcesPanel("Sources", item.name, resolution, item.sourceName,
            variants.map { variant ->
                SourcePanelOption(listOf(variant.name, variant.group).filter(String::isNotBlank).joinToString(" · "), variant.url == item.url) {
                    // Choosing the source already playing does nothing. Labels join the non-blank
                    // name and group, as in "News HD · UK".
                    if (variant.url != item.url) onSwitchSource(variant)
                }
            }, closePanel)
        "Info" -> {
            // Uses the first selected audio track found across the groups; with none selected, the
            // audio line is empty.
            val audio = audioGroups.value.firstNotNullOfOrNull { group ->
                (0 until group.length).firstOrNull(group::isTrackSelected)?.let { group.getTrackFormat(it).audioTrackChoice(it, true) }
            }
            // The subtitle count includes every track in the groups, supported or not.
            PlaybackInformationDialog(
                title = "Playback Information",
                name = item.name,
                poster = item.logo,
                group = item.group,
                duration = if (isLive) "Live" else if (vodDuration.longValue > 0) vodClock(vodDuration.longValue) else "",
                resolution = resolution,
                audio = audio?.let { listOf(it.title, it.detail).filter(String::isNotBlank).joinToString(" · ") }.orEmpty(),
                subtitleCount = subtitleGroups.value.sumOf { it.length },
                onClose = closePanel,
            )
        }
        "Online Subs" -> OnlineSubtitlesDialog(
            initialQuery = if (category == "Series") seriesHistoryCardTitle(item) else item.name,
            onSelect = { cues ->
                onlineCues = cues
                // The downloaded cues replace the stream's own subtitles.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            },
            onDismiss = closePanel,
        )
    }
    // The aspect dialog gets the preferences and the aspect and controls state, so it can store
    // and apply its choice and then close.
    if (showAspectDialog.value) {
        CompactAppDialog(designHeight = 300f, onDismissRequest = { showAspectDialog.value = false }) {
            AspectRatioDialogContent(prefs, controlsVisible, aspectMode, showAspectDialog).Content()
        }
    }
}

/**
 * Play/pause, elapsed time, seek bar and duration for media without a deck (a trailer or a
 * catch-up). Dragging only previews; the seek happens when the drag ends. ← / → seek ±30 s.
 */
@Composable
private fun PlaybackSeekBar(
    title: String,
    playingNow: MutableState<Boolean>,
    position: MutableLongState,
    duration: MutableLongState,
    seekable: Boolean,
    seekPreview: MutableFloatState,
    onPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onInteract: () -> Unit,
    modifier: Modifier,
) {
    // Focus goes to play/pause one frame after the bar appears, once the requester is attached.
    val playFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        withFrameNanos {}
        runCatching { playFocus.requestFocus() }
    }
    Column(modifier.fillMaxWidth().background(Color(0xA6000000)).padding(horizontal = 16.dp, vertical = 10.dp).testTag("playback_seek_bar")) {
        Text(title, color = Color.White, fontSize = 15.sp, maxLines = 1)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            IconButton(onClick = onPause, modifier = Modifier.size(40.dp).focusRequester(playFocus).testTag("play_pause"),
                content = { PlayPauseIcon(playingNow)() })
            Text(vodClock(position.longValue), color = Color.White, fontSize = 13.sp)
            val total = duration.longValue
            // A drag preview (0..1) wins. Otherwise the bar shows position over duration clamped
            // to 0..1, and 0 when the duration is unknown.
            val value = if (seekPreview.floatValue >= 0f) seekPreview.floatValue
                else if (total > 0) (position.longValue.toFloat() / total).coerceIn(0f, 1f) else 0f
            // The slider is disabled until the duration is above 0 and the media is seekable.
            // Example: ending a drag at 0.25 on a 3600000 ms item seeks to 900000 ms and clears
            // the preview.
            Slider(
                value = value,
                onValueChange = { seekPreview.floatValue = it; onInteract() },
                modifier = Modifier.weight(1f).onPreviewKeyEvent(VodSeekKeyHandler(total, seekable, onSeek, position.longValue, onInteract)),
                enabled = total > 0 && seekable,
                onValueChangeFinished = {
                    if (seekPreview.floatValue >= 0f && total > 0) onSeek((total * seekPreview.floatValue).toLong())
                    seekPreview.floatValue = -1f
                },
            )
            Text(vodClock(total), color = Color.White, fontSize = 13.sp)
        }
    }
}
