/*
 * World4KAppContent runs the app's background work in coroutines tied to the composition: a
 * 30-second clock tick, device registration followed by an endless status poll, presence tracking
 * through a lifecycle observer, and an import step that runs after each new status check. That
 * import step increments a counter, which World4KAppRoot receives as panelSources; each increase
 * makes the root re-read the multi-playlist flag and bump startupAttemptState, which reloads the
 * catalog. World4KAppRoot creates all the shared state holders, most of them seeded from the
 * "world4k" preferences, and rebuilds the prepared catalog views when the channels, hidden items,
 * order, favorites, history or sort modes change. It passes all of this to World4KAccessContent
 * and calls the value that returns. readLongMap reads the saved position and duration maps.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The root of the app: keeps the device registered and its status polled, reports presence, takes
 * the playlists the panel assigns and backs the device up, and decides for this launch whether
 * content is allowed; the pages are in [World4KAppRoot].
 */
@Composable
fun World4KAppContent(accessLaunchStartedAt: Long) {
    val context = LocalContext.current
    // The same "world4k" file that World4KAppRoot opens; the pending-download flags read below and
    // the multi_playlist_enabled_v1 flag the root re-reads after an import are kept here.
    val prefs = remember(context) { context.getSharedPreferences("world4k", Context.MODE_PRIVATE) }
    // A separate file for panel device data; failed status messages are stored here, and it is
    // passed together with prefs to importTransferredSources.
    val panelPrefs = remember(context) { context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE) }
    val accessState = rememberPanelActivation()
    // The wall-clock time used by every access check; as state, each update recomposes this
    // function and restarts the auto-enter effect keyed on it.
    val accessNowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Starts on Welcome; the status poll reads it on every pass to choose its interval, and the
    // auto-enter effect moves it to Home.
    val pageState = remember { mutableStateOf("Welcome") }
    // Only ever incremented, so each increase is a new key for the panelSources effect in
    // World4KAppRoot; 0 means no panel change since launch and is ignored there.
    val panelSourcesState = remember { mutableIntStateOf(0) }
    // The clock moves on so that an expiry passing while the app is open locks it again.
    LaunchedEffect(Unit) {
        while (true) {
            // The wait comes before the update, so the first tick lands 30 seconds after
            // composition; until then the value set at creation is used.
            delay(30_000)
            accessNowState.longValue = System.currentTimeMillis()
        }
    }
    // Registration, then the status poll: faster on the Welcome page, and a failure is kept for
    // the status line.
    LaunchedEffect(Unit) {
        // The loop below starts only after this suspending call returns, so the first status
        // request comes from a registered device.
        ensureDeviceRegistered(context)
        while (true) {
            // The request runs on the IO dispatcher; here only a failed result is handled, and a
            // successful one is not used further in this function.
            val result = withContext(Dispatchers.IO) { World4KDeviceApi.call(context, "status") }
            // The stored message is cut to its first 300 characters; a 1,000-character error keeps
            // characters 0 to 299.
            if (!result.success) panelPrefs.edit().putString("status_error", result.message.take(300)).apply()
            // The page is read after each request, so a switch to or from Welcome changes the
            // interval from the next wait onwards, not the one in progress.
            delay(AdaptivePolling.intervalMillis(context, pageState.value == "Welcome"))
        }
    }
    // Runs again on each clock tick, so auto-entry is re-checked at least every 30 seconds; it
    // only moves the page to Home and never sends it back.
    LaunchedEffect(accessState, accessNowState.longValue) {
        if (accessState.shouldAutoEnter(pageState.value, accessNowState.longValue, accessLaunchStartedAt)) pageState.value = "Home"
    }
    // Presence follows the activity: online while started, offline when stopped.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered per context so that the same observer instance is the one added to the lifecycle
    // and the one handed to StopDevicePresence.
    val presenceObserver = remember(context) {
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> DevicePresence.start(context.applicationContext)
                Lifecycle.Event.ON_STOP -> DevicePresence.stop(context.applicationContext)
                else -> Unit
            }
        }
    }
    // An observer added to a lifecycle that is already started receives ON_START right away, so
    // presence starts even when this runs after the activity became visible.
    LaunchedEffect(lifecycleOwner, presenceObserver) { lifecycleOwner.lifecycle.addObserver(presenceObserver) }
    // Receives the same owner and observer instance that were added above.
    StopDevicePresence(lifecycleOwner, presenceObserver, context)
    // Each fresh status may bring playlists from the panel or a transfer; the device state is
    // backed up after them.
    LaunchedEffect(accessState.checkedAt) {
        // 0 means no status check has finished yet, so there is nothing to import.
        if (accessState.checkedAt == 0L) return@LaunchedEffect
        DevicePresence.refresh(context.applicationContext)
        val changed = withContext(Dispatchers.IO) {
            // A failure in the transfer import is swallowed, so the panel snapshot below is still
            // merged.
            runCatching { importTransferredSources(panelPrefs, prefs) }
            // assigned is null when there is no snapshot or the merge throws, so only an explicit
            // true from the merge counts as a change.
            val assigned = runCatching { loadPlaylistSnapshot(context)?.let { PanelPlaylistSync.merge(context, it) } }.getOrNull()
            // The imports (here or with the status reply) mark a download as pending when sources came in.
            val pending = prefs.getBoolean("transfer_download_pending", false) || prefs.getBoolean("panel_download_pending", false)
            // Both flags are cleared once they have been read, so one import causes only one
            // catalog reload.
            if (pending) prefs.edit().remove("transfer_download_pending").remove("panel_download_pending").apply()
            // For example, no pending flag and no snapshot gives false and nothing reloads; a
            // pending flag gives true whatever the merge returned.
            pending || assigned == true
        }
        // The new count reaches World4KAppRoot as panelSources, which triggers the catalog reload
        // there.
        if (changed) panelSourcesState.intValue++
        backupDeviceState(context)
    }
    // Recomputed on every recomposition, including each clock tick, so an access window that ends
    // while the app is open is caught within about 30 seconds.
    val contentAllowed = accessState.permitsContent(accessNowState.longValue, accessLaunchStartedAt)
    // The counter is read here as a plain Int, so this function recomposes and the root gets the
    // new value whenever it increases.
    World4KAppRoot(accessLaunchStartedAt, accessState, accessNowState, contentAllowed, pageState, panelSourcesState.intValue)
}

/**
 * Creates every holder the pages share, loads the saved catalog and shows [World4KAccessContent],
 * which keeps content behind the access check. [panelSources] changes when the panel assigned
 * other playlists, which are then loaded.
 */
@Composable
internal fun World4KAppRoot(
    accessLaunchStartedAt: Long,
    accessState: PanelActivationState,
    accessNowState: MutableLongState,
    contentAllowed: Boolean,
    pageState: MutableState<String>,
    panelSources: Int,
) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("world4k", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val multiRepository = remember(context) { MultiPlaylistRepository(context) }
    // One player is created per context and shared by the live pages and the preview; it is passed
    // to ReleaseSharedPlayer.
    val sharedLivePlayer = remember(context) { ExoPlayer.Builder(context).build() }
    ReleaseSharedPlayer(sharedLivePlayer)
    // The live preview stops with the activity.
    val liveObserver = remember(sharedLivePlayer) {
        // It only pauses on stop; nothing in this observer resumes playback on start.
        LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) sharedLivePlayer.pause() }
    }
    RemoveLifecycleObserver(LocalLifecycleOwner.current, liveObserver)
    val controlStore = remember(prefs) { ContentControlStore(prefs) }
    val episodeRepository = remember(context) { XtreamEpisodeRepository(context) }
    val catchUpRepository = remember { CatchUpRepository() }
    // Read once and remembered, so later writes to this key do not change the value these pages
    // receive.
    val recoveredGenerationAtEntry = remember(prefs) { prefs.getLong("recovery_ui_generation", 0) }

    val startupStageState = remember { mutableStateOf("") }
    val applyingSourcesState = remember { mutableStateOf(false) }
    val applyStageState = remember { mutableStateOf("") }
    val applyFailureState = remember { mutableStateOf<String?>(null) }
    val retrySourcesState = remember { mutableStateOf(emptyList<SavedSource>()) }
    val loadingState = remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("") }
    val selectedState = remember { mutableStateOf<Channel?>(null) }
    val detailState = remember { mutableStateOf<Channel?>(null) }
    val fullScreenState = remember { mutableStateOf(false) }
    val categoryState = remember { mutableStateOf("All") }
    val lastLiveCategoryState = remember { mutableStateOf(prefs.getString("live_last_bouquet", "All") ?: "All") }
    val queryState = remember { mutableStateOf("") }
    val channelsState = remember { mutableStateOf(emptyList<Channel>()) }
    val multiEnabledState = remember { mutableStateOf(prefs.getBoolean("multi_playlist_enabled_v1", false)) }
    val startupLoadingState = remember { mutableStateOf(false) }
    val catalogViewsState = remember { mutableStateOf(PreparedBrowseCatalog()) }
    val startupFailureState = remember { mutableStateOf("") }
    val startupAttemptState = remember { mutableIntStateOf(0) }
    val restoreLiveFocusState = remember { mutableStateOf(false) }
    val selectedMediaKindState = remember { mutableStateOf("") }
    val pinActionState = remember { mutableStateOf<(() -> Unit)?>(null) }
    val pinPromptState = remember { mutableStateOf(false) }
    val episodeJobState = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val episodeRequestState = remember { mutableIntStateOf(0) }
    val episodeParentState = remember { mutableStateOf<Channel?>(null) }
    val episodeChoicesState = remember { mutableStateOf(emptyList<Channel>()) }
    val episodeFailureState = remember { mutableStateOf("") }
    val episodeLoadingState = remember { mutableStateOf(false) }
    val detailOriginState = remember { mutableStateOf<String?>(null) }
    val playbackEpisodesState = remember { mutableStateOf(emptyList<Channel>()) }
    val lastLiveSelectionState = remember { mutableStateOf<Channel?>(null) }
    val playerChoiceState = remember { mutableStateOf(prefs.getString("external_player", "Auto (Media3)") ?: "Auto (Media3)") }
    val historyState = remember {
        // Both saved forms of the history are passed to loadSourceHistory, the v2 string and the
        // older "history_urls" list, with "" when the latter is absent.
        mutableStateOf(loadSourceHistory(prefs.getString("history_sources_v2", null), prefs.getString("history_urls", "") ?: ""))
    }
    val playbackPositionsState = remember { mutableStateOf(readLongMap(prefs, "watch_positions")) }
    val playbackDurationsState = remember { mutableStateOf(readLongMap(prefs, "watch_durations")) }
    val vodEpisodesBusyState = remember { mutableStateOf(false) }
    val vodEpisodesParentState = remember { mutableStateOf("") }
    val vodEpisodesErrorState = remember { mutableStateOf("") }
    val favoritesState = remember { mutableStateOf(prefs.getStringSet("favorites", emptySet())?.toSet().orEmpty()) }
    val vodEpisodesJobState = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    val subtitlesEnabledState = remember { mutableStateOf(prefs.getBoolean("subtitles_enabled", true)) }
    val subtitlesSizeState = remember { mutableIntStateOf(prefs.getInt("subtitles_size", 24)) }
    val subtitlesColorState = remember { mutableStateOf(prefs.getInt("subtitles_color", android.graphics.Color.WHITE)) }
    // 0x80000000 is larger than Int.MAX_VALUE, so the Long literal is converted to Int; as an ARGB
    // color int it is black with half alpha.
    val subtitlesBackgroundState = remember { mutableStateOf(prefs.getInt("subtitles_background", 0x80000000.toInt())) }
    val watchedMarksState = remember { mutableStateOf(loadWatchedMarks(prefs.getString("watched_marks_v1", null))) }
    val confirmExitState = remember { mutableStateOf(false) }
    val manageTargetState = remember { mutableStateOf<ManageTarget?>(null) }
    val activeSortScreenState = remember { mutableStateOf<String?>(null) }
    val showHiddenContentState = remember { mutableStateOf(false) }
    val showParentalSettingsState = remember { mutableStateOf(false) }
    val restorePosterFocusState = remember { mutableStateOf(false) }
    val playlistReturnPageState = remember { mutableStateOf("Home") }
    val globalSearchOriginState = remember { mutableStateOf("Home") }
    val deviceInfoFromSetupState = remember { mutableStateOf(false) }
    val multiUiState = rememberSaveableStateHolder()
    val movieGridState = rememberLazyGridState()
    val seriesGridState = rememberLazyGridState()
    val deviceTypeState = remember { mutableStateOf(prefs.getString("setting_device_type", "Auto") ?: "Auto") }
    // The stored scale goes through normalizeInterfaceScale before use, so a stored value is not
    // used as it stands.
    val uiScaleState = remember { mutableFloatStateOf(normalizeInterfaceScale(prefs.getFloat("setting_ui_scale", 1f))) }
    val automaticSizeState = remember { mutableStateOf(prefs.getBoolean("setting_auto_fit", false)) }
    val hideLivePageState = remember { mutableStateOf(prefs.getBoolean("hide_live_page", false)) }
    val hideMoviesPageState = remember { mutableStateOf(prefs.getBoolean("hide_movies_page", false)) }
    val hideSeriesPageState = remember { mutableStateOf(prefs.getBoolean("hide_series_page", false)) }
    val showClockState = remember { mutableStateOf(prefs.getBoolean("setting_show_clock", true)) }
    val timeFormatState = remember { mutableStateOf(prefs.getString("setting_time_format", "24 hours") ?: "24 hours") }
    val reloadNoticeState = remember { mutableStateOf<String?>(null) }
    val playlistUrlState = remember { mutableStateOf(prefs.getString("playlist_url", "") ?: "") }
    val pendingAppUpdateState = remember { mutableStateOf<World4KUpdateRelease?>(null) }
    val appUpdateDialogState = remember { mutableStateOf(false) }
    val homeVodCategoryState = remember { mutableStateOf(prefs.getString("home_vod_category", "All") ?: "All") }
    val homeSeriesCategoryState = remember { mutableStateOf(prefs.getString("home_series_category", "All") ?: "All") }
    val liveSortModeState = remember { mutableStateOf(prefs.getString("live_sort_mode", "Source order") ?: "Source order") }
    val moviesSortModeState = remember { mutableStateOf(prefs.getString("movies_sort_mode", "Source order") ?: "Source order") }
    val seriesSortModeState = remember { mutableStateOf(prefs.getString("series_sort_mode", "Source order") ?: "Source order") }
    val lastMovieUrlState = remember { mutableStateOf("") }
    val lastMovieSourceIdState = remember { mutableStateOf<String?>(null) }
    val lastSeriesUrlState = remember { mutableStateOf("") }
    val lastSeriesSourceIdState = remember { mutableStateOf<String?>(null) }
    val appLanguageState = remember { mutableStateOf(prefs.getString("language", "English") ?: "English") }
    val hiddenSectionState = remember { mutableStateOf("Live") }
    val settingsDialogState = remember { mutableStateOf<String?>(null) }
    val playlistTextState = remember { mutableStateOf(cachedRaw(prefs)) }

    // The initial 0 is skipped; on each panel import the multi flag is re-read because the import
    // may have changed it, and bumping the attempt counter reruns the load effect below.
    LaunchedEffect(panelSources) {
        if (panelSources > 0) {
            multiEnabledState.value = prefs.getBoolean("multi_playlist_enabled_v1", false)
            startupAttemptState.intValue++
        }
    }
    // Checks for an update once, when the root enters the composition.
    LaunchedEffect(Unit) { pendingAppUpdateState.value = checkForUpdate(context) }
    // The saved playlist: the selected sources in multi mode, otherwise the cached single list.
    LaunchedEffect(startupAttemptState.intValue) {
        startupLoadingState.value = true
        startupFailureState.value = ""
        try {
            channelsState.value = if (multiEnabledState.value) {
                // Loads the selected sources without refreshing them, and reports each loading
                // stage into startupStageState for display.
                val result = multiRepository.load(multiRepository.selected(), refresh = false, onProgress = { startupStageState.value = it })
                // Notices are joined with " • ", so ["A", "B"] becomes "A • B"; an empty list
                // joins to "", which becomes null, meaning no notice.
                reloadNoticeState.value = result.notices.joinToString(" • ").ifBlank { null }
                result.entries
            } else {
                // Parsing the cached text runs on the Default dispatcher, off the main thread.
                withContext(Dispatchers.Default) { cachedChannels(playlistTextState.value) }
            }
        } catch (failure: PlaylistReadException) {
            startupFailureState.value = failure.message.orEmpty()
        } finally {
            // Cleared in every case, including when an exception other than PlaylistReadException
            // leaves the block.
            startupLoadingState.value = false
        }
    }
    // Saved favorites, progress, history and watched marks follow the catalog's current keys.
    LaunchedEffect(channelsState.value) {
        val catalog = channelsState.value
        // An empty catalog, for example after a failed first load, is skipped so the saved data is
        // not migrated against nothing.
        if (catalog.isEmpty()) return@LaunchedEffect
        val (favorites, positions, durations) = migrateSavedMedia(favoritesState.value, catalog, playbackPositionsState.value, playbackDurationsState.value)
        favoritesState.value = favorites
        playbackPositionsState.value = positions
        playbackDurationsState.value = durations
        historyState.value = migrated(historyState.value, channelsState)
        // All three migrated values and the history are written in one editor and saved with
        // apply.
        prefs.edit().putStringSet("favorites", favorites).putString("watch_positions", JSONObject(positions).toString())
            .putString("watch_durations", JSONObject(durations).toString())
            .putString("history_sources_v2", encodeSourceHistory(historyState.value)).apply()
        // Runs after the new favorites, positions, durations and history have been set, so the
        // watched marks are built from the migrated values.
        syncWatchedMarks(prefs, watchedMarksState, playbackPositionsState, playbackDurationsState, historyState, catalog)
    }
    // The control store's hidden set and order snapshot are keys as well, so hiding or reordering
    // items rebuilds the views just like a new catalog does.
    LaunchedEffect(
        channelsState.value, controlStore.hidden, controlStore.orderSnapshot, favoritesState.value, historyState.value,
        liveSortModeState.value, moviesSortModeState.value, seriesSortModeState.value,
    ) {
        // The sort modes, favorites and history are passed as state holders, while the channels,
        // hidden set and order are passed as values.
        catalogViewsState.value = prepareCatalog(
            channelsState.value, controlStore.hidden, controlStore.orderSnapshot, moviesSortModeState, seriesSortModeState,
            favoritesState, historyState, liveSortModeState,
        )
    }

    val catalogViews = catalogViewsState.value
    val livePreview = livePreviewChannel(selectedState.value, selectedMediaKindState.value, lastLiveSelectionState.value, catalogViews.live)
    // The shared live player is paused while neither the Live TV page nor full-screen live shows it.
    val liveVisible = livePlaybackVisible(pageState.value, fullScreenState.value, selectedMediaKindState.value)
    // Only pauses when live playback becomes hidden; starting playback again is left to the pages
    // that show it.
    LaunchedEffect(liveVisible) { if (!liveVisible) sharedLivePlayer.pause() }
    MaterialTheme(colorScheme = darkColorScheme(primary = Gold, secondary = WelcomeGold, background = Black, surface = Panel, onSurface = Color.White, onBackground = Color.White)) {
        CompositionLocalProvider(
            LocalAppLanguage provides appLanguageState.value,
            LocalWatchIndex provides remember(watchedMarksState.value) { WatchIndex(watchedMarksState.value) },
        ) {
            // Gives access to maxWidth, which becomes the wide-layout flag for widths of 840 dp or
            // more.
            BoxWithConstraints {
                // World4KAccessContent returns a value that is called at once, inside the theme,
                // the providers and the box.
                World4KAccessContent(
                    contentAllowed, pageState, context, accessLaunchStartedAt, accessState, scope, multiRepository,
                    sharedLivePlayer, prefs, controlStore, catalogViews.live, episodeRepository, accessNowState,
                    startupStageState, applyingSourcesState, applyStageState, applyFailureState, retrySourcesState,
                    loadingState, statusState, selectedState, detailState, fullScreenState, categoryState,
                    lastLiveCategoryState, queryState, channelsState, multiEnabledState, startupLoadingState,
                    catalogViewsState, startupFailureState, startupAttemptState, restoreLiveFocusState,
                    selectedMediaKindState, pinActionState, pinPromptState, episodeJobState, episodeRequestState,
                    episodeParentState, episodeChoicesState, episodeFailureState, episodeLoadingState, detailOriginState,
                    playbackEpisodesState, lastLiveSelectionState, playerChoiceState, historyState,
                    recoveredGenerationAtEntry, playbackPositionsState, playbackDurationsState, vodEpisodesBusyState,
                    vodEpisodesParentState, vodEpisodesErrorState, favoritesState, vodEpisodesJobState,
                    subtitlesEnabledState, subtitlesSizeState, subtitlesColorState, subtitlesBackgroundState,
                    watchedMarksState, confirmExitState, manageTargetState, activeSortScreenState,
                    showHiddenContentState, showParentalSettingsState, restorePosterFocusState,
                    playlistReturnPageState, globalSearchOriginState, deviceInfoFromSetupState, multiUiState,
                    livePreview, maxWidth.value >= 840f, catalogViews.movies.entries, movieGridState,
                    catalogViews.series.entries, seriesGridState, catchUpRepository, deviceTypeState, uiScaleState,
                    automaticSizeState, hideLivePageState, hideMoviesPageState, hideSeriesPageState, showClockState,
                    timeFormatState, reloadNoticeState, playlistUrlState, pendingAppUpdateState, appUpdateDialogState,
                    homeVodCategoryState, homeSeriesCategoryState, liveSortModeState, moviesSortModeState,
                    seriesSortModeState, lastMovieUrlState, lastMovieSourceIdState, lastSeriesUrlState,
                    lastSeriesSourceIdState, appLanguageState, hiddenSectionState, settingsDialogState,
                    playlistTextState,
                )()
            }
        }
    }
}

/** A saved position or duration map: a JSON object of media key to milliseconds. */
internal fun readLongMap(prefs: SharedPreferences, key: String): Map<String, Long> = runCatching {
    // A missing key falls back to "{}" and yields an empty map; malformed JSON or a value that is
    // not a number makes runCatching return an empty map as well.
    val json = JSONObject(prefs.getString(key, "{}") ?: "{}")
    // Each key is mapped to its long value; {"a": 1200} yields a → 1200.
    json.keys().asSequence().associateWith { json.getLong(it) }
}.getOrDefault(emptyMap())
