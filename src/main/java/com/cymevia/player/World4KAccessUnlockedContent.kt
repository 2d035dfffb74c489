/*
 * Renders the app once access is granted. A single composable entry point chooses among the
 * full-screen player, the welcome screen, device information, the startup screen, item details and
 * the named pages, then draws the dialogs on top. All state lives in the holders passed to the
 * constructor. Each callback writes to those holders, and the next recomposition reads them to
 * decide what to show; changing pages is just a write of a page name to pageState. Playback goes
 * through selectLive or playMedia, and both pass through afterPin, which either runs the action or
 * parks it for the PIN dialog. Episode lists load in coroutines on the shared scope, and each job
 * is stored in a holder so that a newer request cancels the older one.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The pages behind the access check. Like [World4KAccessContent] it owns no state: every field is a
 * holder or dependency of the root, in the order World4KAccessContent passes them.
 */
internal class World4KAccessUnlockedContent(
    private val accessState: PanelActivationState,
    private val accessLaunchStartedAt: Long,
    private val scope: CoroutineScope,
    private val multiRepository: MultiPlaylistRepository,
    private val sharedLivePlayer: ExoPlayer,
    private val prefs: SharedPreferences,
    private val controlStore: ContentControlStore,
    private val liveCatalog: List<Channel>,
    private val context: Context,
    private val episodeRepository: XtreamEpisodeRepository,
    private val pageState: MutableState<String>,
    private val accessNowState: MutableLongState,
    private val startupStageState: MutableState<String>,
    private val applyingSourcesState: MutableState<Boolean>,
    private val applyStageState: MutableState<String>,
    private val applyFailureState: MutableState<String?>,
    private val retrySourcesState: MutableState<List<SavedSource>>,
    private val loadingState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val selectedState: MutableState<Channel?>,
    private val detailState: MutableState<Channel?>,
    private val fullScreenState: MutableState<Boolean>,
    private val categoryState: MutableState<String>,
    private val lastLiveCategoryState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val channelsState: MutableState<List<Channel>>,
    private val multiEnabledState: MutableState<Boolean>,
    private val startupLoadingState: MutableState<Boolean>,
    private val catalogViewsState: MutableState<PreparedBrowseCatalog>,
    private val startupFailureState: MutableState<String>,
    private val startupAttemptState: MutableIntState,
    private val restoreLiveFocusState: MutableState<Boolean>,
    private val selectedMediaKindState: MutableState<String>,
    private val pinActionState: MutableState<(() -> Unit)?>,
    private val pinPromptState: MutableState<Boolean>,
    private val episodeJobState: MutableState<Job?>,
    private val episodeRequestState: MutableIntState,
    private val episodeParentState: MutableState<Channel?>,
    private val episodeChoicesState: MutableState<List<Channel>>,
    private val episodeFailureState: MutableState<String>,
    private val episodeLoadingState: MutableState<Boolean>,
    private val detailOriginState: MutableState<String?>,
    private val playbackEpisodesState: MutableState<List<Channel>>,
    private val lastLiveSelectionState: MutableState<Channel?>,
    private val playerChoiceState: MutableState<String>,
    private val historyState: MutableState<List<HistoryEntry>>,
    private val recoveredGenerationAtEntry: Long,
    private val playbackPositionsState: MutableState<Map<String, Long>>,
    private val playbackDurationsState: MutableState<Map<String, Long>>,
    private val vodEpisodesBusyState: MutableState<Boolean>,
    private val vodEpisodesParentState: MutableState<String>,
    private val vodEpisodesErrorState: MutableState<String>,
    private val favoritesState: MutableState<Set<String>>,
    private val vodEpisodesJobState: MutableState<Job?>,
    private val subtitlesEnabledState: MutableState<Boolean>,
    private val subtitlesSizeState: MutableIntState,
    private val subtitlesColorState: MutableState<Int>,
    private val subtitlesBackgroundState: MutableState<Int>,
    private val watchedMarksState: MutableState<Map<String, WatchedMark>>,
    private val confirmExitState: MutableState<Boolean>,
    private val manageTargetState: MutableState<ManageTarget?>,
    private val activeSortScreenState: MutableState<String?>,
    private val showHiddenContentState: MutableState<Boolean>,
    private val showParentalSettingsState: MutableState<Boolean>,
    private val restorePosterFocusState: MutableState<Boolean>,
    private val playlistReturnPageState: MutableState<String>,
    private val globalSearchOriginState: MutableState<String>,
    private val deviceInfoFromSetupState: MutableState<Boolean>,
    private val multiUiState: SaveableStateHolder,
    private val livePreview: Channel?,
    private val wide: Boolean,
    private val movieCatalog: List<Channel>,
    private val movieGridState: LazyGridState,
    private val seriesCatalog: List<Channel>,
    private val seriesGridState: LazyGridState,
    private val catchUpRepository: CatchUpRepository,
    private val deviceTypeState: MutableState<String>,
    private val uiScaleState: MutableFloatState,
    private val automaticSizeState: MutableState<Boolean>,
    private val hideLivePageState: MutableState<Boolean>,
    private val hideMoviesPageState: MutableState<Boolean>,
    private val hideSeriesPageState: MutableState<Boolean>,
    private val showClockState: MutableState<Boolean>,
    private val timeFormatState: MutableState<String>,
    private val reloadNoticeState: MutableState<String?>,
    private val playlistUrlState: MutableState<String>,
    private val pendingAppUpdateState: MutableState<World4KUpdateRelease?>,
    private val appUpdateDialogState: MutableState<Boolean>,
    private val homeVodCategoryState: MutableState<String>,
    private val homeSeriesCategoryState: MutableState<String>,
    private val liveSortModeState: MutableState<String>,
    private val moviesSortModeState: MutableState<String>,
    private val seriesSortModeState: MutableState<String>,
    private val lastMovieUrlState: MutableState<String>,
    private val lastMovieSourceIdState: MutableState<String?>,
    private val lastSeriesUrlState: MutableState<String>,
    private val lastSeriesSourceIdState: MutableState<String?>,
    private val appLanguageState: MutableState<String>,
    private val hiddenSectionState: MutableState<String>,
    private val settingsDialogState: MutableState<String?>,
    private val playlistTextState: MutableState<String>,
) {
    // The branches of the when are tested in order. Full-screen playback therefore wins over
    // everything, and the welcome, device information and startup screens each hide the branches
    // below them. Dialogs is called after the when, so its dialogs sit over whichever branch was
    // chosen.
    @Composable
    operator fun invoke() {
        // Reading these holders during composition subscribes this function to them. A write to
        // any of them recomposes it and re-runs the choice below.
        val page = pageState.value
        val selected = selectedState.value
        val detail = detailState.value
        // Any one condition is enough for startup to count as in progress: sources being applied,
        // an apply failure, the startup load running, or a startup failure message left behind.
        val starting = applyingSourcesState.value || applyFailureState.value != null ||
            startupLoadingState.value || startupFailureState.value.isNotBlank()
        Box(Modifier.fillMaxSize().background(Black)) {
            when {
                // Full screen also needs a selected item. If fullScreenState is true but nothing
                // is selected, the following branches decide instead.
                fullScreenState.value && selected != null -> Player(selected)
                page == "Welcome" -> ActivationWelcomeScreen({ pageState.value = "Home" }, { pageState.value = "Activation" }, true)
                // While this flag is set, the device information screen replaces every page. Its
                // close callback clears the flag, which hands the choice back to the branches
                // below.
                deviceInfoFromSetupState.value -> DeviceInformationScreen(multiRepository.selected()) { deviceInfoFromSetupState.value = false }
                // Playlist and Settings stay reachable during startup, so sources that are loading
                // or have failed can still be changed. The title prefers the apply stage while
                // applying, then the startup stage, then a fallback text. The error prefers the
                // apply failure, and a blank startup failure is passed as null.
                starting && page !in setOf("Playlist", "Settings") -> SmartStartupScreen(
                    applyStageState.value.takeIf { applyingSourcesState.value } ?: startupStageState.value.ifBlank { tr("Loading…") },
                    applyFailureState.value ?: startupFailureState.value.ifBlank { null },
                    {
                        // Retry repeats whichever step failed. If an apply failure exists, the
                        // sources kept in retrySourcesState are applied again. Otherwise the
                        // startup attempt counter is increased.
                        if (applyFailureState.value != null) applySources(retrySourcesState.value) else startupAttemptState.intValue++
                    },
                    {
                        // Both failure messages are cleared before the Playlist page opens. The
                        // current page becomes the page that Back returns to.
                        applyFailureState.value = null
                        startupFailureState.value = ""
                        openPlaylist(page)
                    },
                )
                // Details cover the page but not the player. closeDetails later restores the page
                // recorded in detailOriginState.
                detail != null -> Details(detail)
                else -> multiUiState.SaveableStateProvider(page) { Page(page) }
            }
            // Dialogs are drawn for every branch, including the player and the startup screen, so
            // a parked PIN action can be confirmed from anywhere.
            Dialogs()
        }
    }

    /** Applies saved sources as the Playlist page does, returning to Home when they load. */
    private fun applySources(sources: List<SavedSource>) = ApplyMultiSourcesCallback(
        scope, loadingState, statusState, retrySourcesState, applyingSourcesState, applyFailureState, applyStageState,
        multiRepository, sharedLivePlayer, prefs, selectedState, detailState, fullScreenState, categoryState,
        lastLiveCategoryState, queryState, channelsState, multiEnabledState, pageState,
    )(sources)

    // Back from the Playlist page goes to playlistReturnPageState. Calling
    // openPlaylist("Settings") records Settings as the return page. Calling it from Playlist
    // itself records Home instead, so Back never returns to the page it is leaving.
    private fun openPlaylist(from: String) {
        playlistReturnPageState.value = from.takeIf { it != "Playlist" } ?: "Home"
        pageState.value = "Playlist"
    }

    /** Selects a live channel as the Live TV page does (PIN, history, last channel). */
    private fun selectLive(channel: Channel) {
        // The lambda object captures every holder it needs to open the channel. It is only built
        // here; afterPin decides whether it runs now or after the PIN.
        val open = ChannelStateActionLambda(
            channel, selectedMediaKindState, selectedState, lastLiveSelectionState, lastLiveCategoryState, prefs, context,
            accessLaunchStartedAt, pageState, episodeJobState, episodeParentState, episodeChoicesState, episodeFailureState,
            episodeLoadingState, detailOriginState, channelsState, playbackEpisodesState, historyState, fullScreenState,
            recoveredGenerationAtEntry, playerChoiceState,
        )
        // A locked channel or group waits for the parental PIN, as zapping does.
        afterPin("Live", channel.group, channel.url, open)
    }

    /** Runs [action] at once, or once the parental PIN is entered where the item or its group is locked. */
    private fun afterPin(section: String, group: String, url: String, action: () -> Unit) {
        // controlStore judges protection by section, group and URL. When the item is protected,
        // the action waits in pinActionState and the prompt flag is raised; TvPinDialog receives
        // both holders. A second protected request made before the PIN is entered replaces the
        // parked action.
        if (controlStore.isProtected(section, group, url)) {
            pinActionState.value = action
            pinPromptState.value = true
        } else action()
    }

    /** Plays a movie or an episode full screen (after the PIN when locked) and records it in the history. */
    private fun playMedia(item: Channel) {
        // Without content access nothing happens, not even the episode picker for a series.
        if (!hasContentAccess(context, accessLaunchStartedAt)) return
        // A series has no stream of its own: its episodes are chosen in the picker.
        if (xcId(item.seriesId).isNotBlank()) return openEpisodes(item, false)
        // kind serves twice: as the PIN section, and as the media kind that Player reads to pick
        // its browse bindings.
        val kind = if (isSeries(item)) "Series" else "Movies"
        // Locked as the poster grid locks it: the movie, or an episode's series, or their group.
        afterPin(kind, item.group, item.parentSeriesUrl.ifBlank { item.url }) {
            // These steps run only inside the action, so a locked item changes no selection or
            // history until the PIN is accepted.
            selectedMediaKindState.value = kind
            selectedState.value = item
            // The history list is rebuilt with this item and written out under
            // "history_sources_v2" at once, so the entry survives even if playback never starts.
            historyState.value = recordSourceHistory(historyState.value, item, channelsState.value)
            prefs.edit().putString("history_sources_v2", encodeSourceHistory(historyState.value)).apply()
            // When openExternalPlayer returns true, the item stays selected and recorded but the
            // internal player is not shown. When it returns false, full screen turns on and the
            // first branch of invoke shows Player.
            if (!openExternalPlayer(context, playerChoiceState.value, item.url)) fullScreenState.value = true
        }
    }

    /** Opens the episode picker of a series and loads its episodes; a result for an older request is dropped. */
    private fun openEpisodes(parent: Channel, refresh: Boolean) {
        // Pre-incrementing gives this call a fresh request number. Later, the coroutine compares
        // that number with the counter's value at that moment. For example, with calls numbered 4
        // and then 5, a late result from 4 sees 5 and returns without touching any state.
        val request = ++episodeRequestState.intValue
        // The older job is cancelled as well, and the request check drops any result it still
        // delivers.
        episodeJobState.value?.cancel()
        // The choices are cleared only when the series changes. A refresh of the same series
        // therefore keeps the old list on screen while the new one loads.
        if (episodeParentState.value?.url != parent.url) episodeChoicesState.value = emptyList()
        episodeParentState.value = parent
        episodeFailureState.value = ""
        episodeLoadingState.value = true
        // The job is stored so that the next openEpisodes call can cancel it.
        episodeJobState.value = scope.launch {
            // runCatching turns a loading failure into a value, so the failure ends up as a
            // message instead of an exception escaping the coroutine.
            val result = runCatching { loadEpisodes(episodeRepository, parent, refresh) }
            if (request != episodeRequestState.intValue) return@launch
            result.onSuccess { episodeChoicesState.value = it }.onFailure { episodeFailureState.value = it.message.orEmpty() }
            // Only the newest request reaches this line, so the spinner is cleared once, on
            // success or on failure.
            episodeLoadingState.value = false
        }
    }

    /** Opens the details of a poster, remembering where Back returns. */
    private fun openDetails(item: Channel, origin: String) {
        // The URL and source id of the last opened poster are kept per kind. Both are passed to
        // the poster grid of that kind together with the focus-restore flag.
        if (isSeries(item)) {
            lastSeriesUrlState.value = item.url
            lastSeriesSourceIdState.value = item.sourceId
        } else {
            lastMovieUrlState.value = item.url
            lastMovieSourceIdState.value = item.sourceId
        }
        // The origin is stored before the item, because closeDetails reads it to choose the page
        // that Back returns to.
        detailOriginState.value = origin
        detailState.value = item
    }

    /** Plays a result of Favorites or search: live channels at once, posters through their details. */
    private fun playAny(item: Channel, origin: String) {
        // Off the Live TV page, selecting a live channel opens it full screen (after the PIN when locked).
        if (isMovie(item) || isSeries(item)) openDetails(historyDetailsItem(item, channelsState.value), origin) else selectLive(item)
    }

    // Closing clears the details and returns to the recorded origin. If no origin was recorded,
    // the current page stays.
    private fun closeDetails() {
        detailState.value = null
        pageState.value = detailOriginState.value ?: pageState.value
        // The flag asks the poster grid to refocus the last poster. The grid clears it through the
        // callback passed in Page.
        restorePosterFocusState.value = true
    }

    // Each page name maps to one screen. Any name without a branch of its own, including Home,
    // falls to the final branch, which shows the home tiles.
    @Composable
    private fun Page(page: String) {
        // The prepared catalog views hold the indexes that the Live TV, poster and Favorites pages
        // browse.
        val catalogViews = catalogViewsState.value
        // multiRepository.selected() is called again only when the channel list changes, not on
        // every recomposition.
        val sources = remember(channelsState.value) { multiRepository.selected() }
        // Back is handled here only off Home. Playlist returns to its recorded page, Search
        // returns to the page it was opened from, and every other page returns to Home.
        BackHandler(page != "Home") {
            pageState.value = when (page) {
                "Playlist" -> playlistReturnPageState.value
                "Search" -> globalSearchOriginState.value
                else -> "Home"
            }
        }
        // Page names are plain strings, and they must match the names written by openPage,
        // openPlaylist and the callbacks of each screen.
        when (page) {
            "Live TV" -> playerBrowseContent(
                sharedLivePlayer, liveSortModeState.value,
                { updateSortMode(controlStore, prefs, liveSortModeState, moviesSortModeState, seriesSortModeState, "Live", it) },
                catalogViews.liveIndex.select(categoryState.value, queryState.value), catalogViews.liveIndex,
                manageTargetState.value, ManageTargetOpener1(manageTargetState), categoryState.value,
                { categoryState.value = it }, queryState.value, { queryState.value = it }, favoritesState.value,
                ToggleFavoriteCallback(prefs, recoveredGenerationAtEntry, favoritesState), livePreview,
                { selectLive(it) },
                {
                    // Play shows the previewed channel, also when the last full-screen item was something else.
                    livePreview?.let {
                        // The preview is selected as "Live TV" media, so Player uses the shared
                        // live player and the live browse binding for it.
                        selectedMediaKindState.value = "Live TV"; selectedState.value = it
                        if (!openExternalPlayer(context, playerChoiceState.value, it.url)) fullScreenState.value = true
                    }
                },
                !wide,
                GlobalSearchOpener1(pageState, globalSearchOriginState), restoreLiveFocusState.value, sources,
                { restoreLiveFocusState.value = false },
            )
            "Movies", "Series" -> {
                // Movies and Series share one grid. Each flag-dependent argument picks that page's
                // index, last poster, grid state and sort mode.
                val movies = page == "Movies"
                // The index decides which groups exist and which posters the grid shows.
                val index = if (movies) catalogViews.movies else catalogViews.series
                // Saveable, so the chosen category is still selected when Back leaves the details. Until
                // one is chosen, the page opens on the Home category of Settings, or All where the catalog lacks it.
                val category = rememberSaveable { mutableStateOf<String?>(null) }
                // The Settings home category is used only while no category is chosen and only if
                // the index has that group. For example, with a home category of "Kids" that the
                // index lacks, the grid opens on "All".
                val home = (if (movies) homeVodCategoryState else homeSeriesCategoryState).value
                posterGridContent(
                    index, favoritesState.value, historyState.value,
                    playbackPositionsState.value, playbackDurationsState.value, page, { openDetails(it, page) },
                    if (movies) lastMovieUrlState.value else lastSeriesUrlState.value, queryState.value, sources,
                    (if (movies) lastMovieSourceIdState.value else lastSeriesSourceIdState.value).orEmpty(), controlStore,
                    { queryState.value = it }, if (movies) movieGridState else seriesGridState,
                    restorePosterFocusState.value, category.value ?: home.takeIf { it in index.groups } ?: "All", GlobalSearchOpener1(pageState, globalSearchOriginState),
                    { category.value = it }, if (movies) moviesSortModeState.value else seriesSortModeState.value,
                    { updateSortMode(controlStore, prefs, liveSortModeState, moviesSortModeState, seriesSortModeState, page, it) },
                    loadingState.value, ManageTargetOpener1(manageTargetState), { restorePosterFocusState.value = false },
                )
            }
            "Catch Up" -> CatchUpScreen(
                liveCatalog, sources, playlistUrlState.value, catchUpRepository,
                // The synced entries replace the catalog's; their identities (the sync's keys) stay the same.
                { synced -> synced.associateBy(::catchupIdentity).let { byIdentity -> channelsState.value = channelsState.value.map { byIdentity[catchupIdentity(it)] ?: it } } },
                { _, playable ->
                    if (hasContentAccess(context, accessLaunchStartedAt)) {
                        // Catch-up playback is marked with its own kind, so Player attaches
                        // neither the live nor the VOD browse binding to it.
                        selectedMediaKindState.value = "Catch Up"
                        selectedState.value = playable
                        fullScreenState.value = true
                    }
                },
                { selectLive(it); pageState.value = "Live TV" },
            )
            "Favorites" -> UnifiedFavoritesScreen(
                catalogViews.homeFavorites, resolveSourceHistory(historyState.value, channelsState.value),
                playbackPositionsState.value, playbackDurationsState.value, wide, { playAny(it, page) },
                ToggleFavoriteCallback(prefs, recoveredGenerationAtEntry, favoritesState),
            )
            "Playlist" -> RealPlaylistDashboard(
                playlistUrlState.value, channelsState.value.size, loadingState.value, statusState.value,
                { url ->
                    playlistUrlState.value = url
                    // The playlist loads in a coroutine on the shared scope, with the URL already
                    // stored in its holder before loading starts.
                    scope.launch {
                        loadPlaylist(playlistUrlState, prefs, statusState, multiEnabledState, channelsState, categoryState, selectedState, lastLiveCategoryState, loadingState)
                    }
                },
                { applySources(it) },
                { text ->
                    playlistTextState.value = text
                    // Pasted playlist text is kept in its holder and saved through the same state
                    // updates that a loaded playlist uses.
                    savePlaylist(prefs, statusState, multiEnabledState, channelsState, categoryState, selectedState, lastLiveCategoryState, text, "")
                },
                { statusState.value = it },
                { pageState.value = playlistReturnPageState.value },
                { deviceInfoFromSetupState.value = true },
            )
            "Settings" -> {
                // These use plain remember, not saveable state, so the notice and the language
                // dialog start out cleared whenever Settings enters composition again.
                val notice = remember { mutableStateOf("") }
                // This flag is the only thing that opens the language picker, and the picker's
                // close callback clears it.
                val showLanguage = remember { mutableStateOf(false) }
                // The set lists the names of the hidden pages. For example, if only Movies is
                // hidden, it holds just "Hide Movies Page".
                val hiddenPages = setOfNotNull(
                    "Hide Live Page".takeIf { hideLivePageState.value },
                    "Hide Movies Page".takeIf { hideMoviesPageState.value },
                    "Hide Series Page".takeIf { hideSeriesPageState.value },
                )
                // The notice line appears only while it has text, and the grid takes the remaining
                // height.
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    if (notice.value.isNotBlank()) Text(notice.value, color = Gold)
                    // Measuring the available width lets the column count below follow the space
                    // actually given to the grid.
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // 840dp or more of width gives 4 columns; for example, 960dp gives 4 and
                        // 600dp gives 2. The playlist tile reuses openPlaylist, so Back from the
                        // Playlist page returns to Settings.
                        GoldenSettingsGridContent(
                            if (maxWidth.value >= 840f) 4 else 2, hiddenPages, rememberSettingsSize(), { openPlaylist(page) },
                            ClearHistorySectionCallback(historyState, channelsState, prefs, recoveredGenerationAtEntry),
                            { showParentalSettingsState.value = true }, { activeSortScreenState.value = it },
                            { hiddenSectionState.value = it; showHiddenContentState.value = true },
                            UpdatePageVisibilityCallback(prefs, hideLivePageState, hideMoviesPageState, hideSeriesPageState),
                            { settingsDialogState.value = it },
                            settingsTilePairs(playlistUrlState.value.isNotBlank() || sources.isNotEmpty() || channelsState.value.isNotEmpty()),
                            notice, showLanguage,
                        )
                    }
                }
                // The language picker is drawn inside the Settings branch, so it closes along with
                // the page.
                if (showLanguage.value) LanguagePickerDialog(prefs, appLanguageState) { showLanguage.value = false }
            }
            "Search" -> GlobalSearchPage(channelsState.value, controlStore, pageState, globalSearchOriginState) { playAny(it, "Search") }
            else -> BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Two focus requesters let the initial focus fall back when the Live tile is not
                // present.
                val liveHomeFocus = remember { FocusRequester() }
                // The Settings tile's requester is the fallback target when Live cannot take
                // focus.
                val settingsHomeFocus = remember { FocusRequester() }
                // A remote starts on the Live tile, or on Settings while Live is hidden.
                LaunchedEffect(Unit) { runCatching { liveHomeFocus.requestFocus() }.onFailure { runCatching { settingsHomeFocus.requestFocus() } } }
                // ResponsiveHomeContent returns a function that is invoked with this
                // BoxWithConstraints scope, so the home layout can read the measured size.
                ResponsiveHomeContent(
                    uiScaleState.floatValue, null, sources, pendingAppUpdateState.value, { appUpdateDialogState.value = true },
                    loadingState.value, reloadNoticeState.value.orEmpty(), showClockState.value, timeFormatState.value,
                    { name -> openPage(name) }, settingsHomeFocus, hideLivePageState.value, liveHomeFocus,
                    hideMoviesPageState.value, hideSeriesPageState.value,
                )(this)
            }
        }
    }

    // Home tiles report names. Four of them trigger actions; any other name is written directly as
    // the page to show.
    private fun openPage(name: String) {
        when (name) {
            "Reload" -> scope.launch {
                refreshActivePlaylistAction(multiRepository, prefs, multiEnabledState, loadingState, channelsState, selectedState, statusState, reloadNoticeState)
            }
            "Exit" -> confirmExitState.value = true
            "Playlist" -> openPlaylist("Home")
            "Favorite" -> pageState.value = "Favorites"
            else -> pageState.value = name
        }
    }

    // Details is shown only while detailState is set, and it takes Back from the page beneath it.
    @Composable
    private fun Details(item: Channel) {
        // Back here closes the details. BackHandlers composed later take precedence, so this one
        // wins over the page's handler.
        BackHandler { closeDetails() }
        // Playing from the details, or from an episode listed in them, goes through playMedia.
        // That keeps the access check, the PIN and the history recording in one place.
        MediaDetailsScreen(
            item, isSeries(item), savedPosition(item, playbackPositionsState.value), isSavedFavorite(item, favoritesState.value),
            { playMedia(item) }, playbackPositionsState.value, historyState.value, channelsState.value,
            { playMedia(it) }, { detailState.value = it }, { toggleFavorite(prefs, recoveredGenerationAtEntry, favoritesState, item) },
            { closeDetails() }, { statusState.value = it }, { playbackEpisodesState.value = it },
        )
    }

    // The player's bindings depend on the selected kind. The live binding and shared player are
    // attached only for "Live TV", and the VOD binding only for Movies and Series.
    @Composable
    private fun Player(item: Channel) {
        // kind is read from its holder rather than from the item, because the same item can be
        // opened as different kinds.
        val kind = selectedMediaKindState.value
        val catalogViews = catalogViewsState.value
        val live = kind == "Live TV"
        // The quality variants start as an empty list and are recomputed whenever the item, the
        // live catalog or the hidden and locked sets of the control store change.
        val variants = produceState(emptyList<Channel>(), item, liveCatalog, controlStore.hidden, controlStore.locked) {
            liveQualityVariants(selectedMediaKindState, item, liveCatalog, controlStore.hidden, controlStore.enabled, controlStore.locked)
        }
        // The zapping order follows the current live category and query. It is recomputed when
        // either of them, the kind or the catalog views change.
        val liveOrder = produceState(emptyList<Channel>(), kind, catalogViews, categoryState.value, queryState.value) {
            liveRemoteOrder(selectedMediaKindState, catalogViewsState, categoryState, queryState)
        }
        // Sources are read again only when the channel list changes.
        val sources = remember(channelsState.value) { multiRepository.selected() }
        val configuration = LocalConfiguration.current
        // Remote mode depends on whether the device reports the leanback feature, on the chosen
        // device type and on the screen size in dp.
        val television = context.packageManager.hasSystemFeature("android.software.leanback")
        // effectiveDeviceProfile combines these inputs. Only a result of "TV" switches the player
        // to remote mode.
        val remoteMode = effectiveDeviceProfile(deviceTypeState.value, television, configuration.screenWidthDp, configuration.screenHeightDp) == "TV"
        // Only Series uses the series index; every other kind uses the movie index. For live and
        // catch-up playback, the VOD binding built from it is dropped anyway.
        val index = if (kind == "Series") catalogViews.series else catalogViews.movies
        // The next episode is taken from the current episode queue. It drives both the next action
        // of the binding and the decision in onEnded.
        val next = nextSeriesEpisode(item, playbackEpisodesState.value)
        // Every player callback writes to the shared holders, so closing, zapping or saving
        // progress shows up in the pages as soon as the player leaves full screen.
        VideoPlayer(
            streamUrl = item.url,
            modifier = Modifier.fillMaxSize(),
            item = item,
            variants = if (live) variants.value else emptyList(),
            onZap = ZapLiveChannelReference(
                liveOrder.value, selectedMediaKindState, selectedState, context, accessLaunchStartedAt, pageState, scope,
                episodeJobState, episodeRequestState, episodeParentState, episodeChoicesState, episodeFailureState,
                episodeLoadingState, episodeRepository, prefs, detailOriginState, channelsState, playbackEpisodesState,
                lastLiveSelectionState, lastLiveCategoryState, playerChoiceState, statusState, fullScreenState, historyState,
                recoveredGenerationAtEntry, controlStore, pinActionState, pinPromptState,
            ),
            sharedPlayer = sharedLivePlayer.takeIf { live },
            category = kind,
            onSwitchSource = { selectLive(it) },
            liveBinding = LiveBrowseBinding(
                catalogViews.liveIndex, sources, categoryState.value,
                { key, done -> categoryState.value = key; done() },
                { channel, done -> selectLive(channel); done() },
            ).takeIf { live },
            vodBinding = VodBrowseBinding(
                index, playbackPositionsState.value, playbackDurationsState.value, playbackEpisodesState.value,
                vodEpisodesBusyState.value, vodEpisodesErrorState.value, vodIsFavorite(item, index),
                {
                    // Toggling a favorite from the player rebuilds the set and saves it under
                    // "favorites" at once.
                    favoritesState.value = toggleVodFavorite(item, channelsState.value, favoritesState.value)
                    prefs.edit().putStringSet("favorites", favoritesState.value).apply()
                },
                { playMedia(it) },
                { requestEpisodes(item) },
                next?.let { episode -> { playMedia(episode) } },
            ).takeIf { kind == "Movies" || kind == "Series" },
            accessLaunchStartedAt = accessLaunchStartedAt,
            onSaved = { position, duration -> savePosition(item, position, duration) },
            // Back from live, the Live TV page focuses the channel that played.
            onClose = { if (live) restoreLiveFocusState.value = true; fullScreenState.value = false },
            onWatchObserved = { position, duration ->
                watchedMarksState.value = updateWatchedMark(watchedMarksState.value, item, position, duration)
                prefs.edit().putString("watched_marks_v1", encodeWatchedMarks(watchedMarksState.value)).apply()
            },
            onEnded = { if (next == null) fullScreenState.value = false },
            remoteMode = remoteMode,
        )
    }

    /** Loads the episodes of the playing series for the deck's Episodes list. */
    private fun requestEpisodes(item: Channel) {
        // The series behind the playing item is resolved first, so the episode list is loaded for
        // the series, not for the episode itself.
        val parent = historyDetailsItem(item, channelsState.value)
        // A second request for the same series while one is already loading is ignored. A request
        // for a different series cancels the running job below.
        if (vodEpisodesBusyState.value && vodEpisodesParentState.value == parent.url) return
        // Cancelling the older job before starting the new one keeps two loads from writing the
        // episode queue.
        vodEpisodesJobState.value?.cancel()
        vodEpisodesParentState.value = parent.url
        vodEpisodesBusyState.value = true
        vodEpisodesErrorState.value = ""
        // The job is stored so that the next request can cancel it.
        vodEpisodesJobState.value = scope.launch {
            val result = runCatching { loadEpisodes(episodeRepository, parent, false) }
            // Staleness here relies on cancellation rather than a request counter. A cancelled job
            // returns before it writes any result or clears the busy flag.
            if (!isActive) return@launch
            result
                .onSuccess { playbackEpisodesState.value = playbackEpisodeQueue(item, channelsState.value, it) }
                .onFailure { vodEpisodesErrorState.value = it.message.orEmpty() }
            // The busy flag is cleared after success or failure, which allows the same series to
            // be requested again.
            vodEpisodesBusyState.value = false
        }
    }

    // Progress is stored under the item's media key, which is the same key that the poster grid
    // and details read.
    private fun savePosition(item: Channel, position: Long, duration: Long) {
        val key = mediaItemKey(item)
        // The position is always replaced.
        playbackPositionsState.value = playbackPositionsState.value + (key to position)
        // A duration of zero or less keeps the earlier duration. For example, saving position
        // 90000 with duration 0 updates only the position.
        if (duration > 0) playbackDurationsState.value = playbackDurationsState.value + (key to duration)
        // Both maps are written back as JSON objects under "watch_positions" and "watch_durations"
        // on each save.
        prefs.edit().putString("watch_positions", JSONObject(playbackPositionsState.value).toString())
            .putString("watch_durations", JSONObject(playbackDurationsState.value).toString()).apply()
    }

    // Each dialog is shown by its own holder, so several dialogs can be on screen at the same
    // time, in the order they are called here.
    @Composable
    private fun Dialogs() {
        // The exit dialog's dismiss callback clears the flag that opened it.
        if (confirmExitState.value) ExitConfirmDialog { confirmExitState.value = false }
        val release = pendingAppUpdateState.value
        // The update dialog needs both the open flag and a pending release. Either of its two
        // callbacks only closes the dialog.
        if (appUpdateDialogState.value && release != null) {
            World4KUpdateDialog(release, { appUpdateDialogState.value = false }, { appUpdateDialogState.value = false })
        }
        // The PIN dialog is always composed and receives the prompt flag and the parked action. It
        // decides for itself when to show and when to run the action.
        TvPinDialog(controlStore, pinPromptState, pinActionState)
        // Only Item-level targets match a channel, by URL and source id. A blank source id in the
        // target matches any source. If nothing matches, the favorite option is passed as null and
        // the favorite state as false.
        manageTargetState.value?.let { target ->
            val item = channelsState.value.firstOrNull { target.level == "Item" && it.url == target.id && it.sourceId == target.sourceId.ifBlank { it.sourceId } }
            ManageOptionsDialog(
                target, controlStore, item?.let { isSavedFavorite(it, favoritesState.value) } ?: false,
                item?.let { { toggleFavorite(prefs, recoveredGenerationAtEntry, favoritesState, it) } },
            ) { manageTargetState.value = null }
        }
        // Parental settings edit the same controlStore that afterPin consults, so lock changes
        // apply to the next selection.
        if (showParentalSettingsState.value) ParentalSettingsDialog(controlStore) { showParentalSettingsState.value = false }
        // The hidden-content dialog lists the section that Settings stored in hiddenSectionState
        // when it opened the dialog.
        if (showHiddenContentState.value) HiddenContentDialog(controlStore, hiddenSectionState.value) { showHiddenContentState.value = false }
        // The sort dialog stays open while activeSortScreenState holds a screen name, and it
        // receives that holder so it can close itself.
        activeSortScreenState.value?.let {
            SortSettingsDialog(it, controlStore, prefs, channelsState.value, favoritesState.value, liveSortModeState, moviesSortModeState, seriesSortModeState, activeSortScreenState)
        }
        // The settings dialog receives its own holder as well, and it is invoked with the dialog
        // name stored there.
        settingsDialogState.value?.let {
            World4KAppContentSettings(
                prefs, channelsState, homeVodCategoryState, homeSeriesCategoryState, timeFormatState, showClockState,
                playerChoiceState, deviceTypeState, uiScaleState, automaticSizeState, subtitlesEnabledState, subtitlesSizeState,
                subtitlesColorState, subtitlesBackgroundState, settingsDialogState,
            )(it)
        }
        // The episode picker stays open while a parent series is set. Both closing it and choosing
        // an episode clear the parent.
        episodeParentState.value?.let { parent ->
            XtreamEpisodePicker(
                parent, episodeChoicesState.value, episodeLoadingState.value, episodeFailureState.value,
                playbackPositionsState.value, { openEpisodes(parent, true) }, { episodeParentState.value = null },
            ) { episode ->
                episodeParentState.value = null
                // The picker's whole list becomes the playback queue, so the player can find the
                // next episode after the chosen one.
                playbackEpisodesState.value = episodeChoicesState.value
                // The chosen episode plays through playMedia, which applies the access check, the
                // PIN and the history step like any other item.
                playMedia(episode)
            }
        }
    }
}
