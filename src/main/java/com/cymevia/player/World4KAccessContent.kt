/*
 * Chooses between an activation screen and the main app. The choice rests on a shared page string
 * and an access flag. When the page is "Activation", it draws a cropped backdrop with the
 * activation screen on top. That screen gets two callbacks: one returns to "Welcome", the other
 * rechecks access and either restarts the activity or also returns to "Welcome". On any other
 * page, the flag and two content builders go to an access guard. The locked builder gets only the
 * access state, the launch time, the context and the page state. The unlocked builder gets nearly
 * every other constructor value, passed through unchanged.
 */
package com.cymevia.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds only references. The MutableState and other state holders are created and owned by the
 * caller and are only read or written here. A write such as pageState.value = "Welcome" therefore
 * reaches every composable that reads the same state. contentAllowed is the only parameter that
 * goes to the guard rather than on to either content class.
 */
internal class World4KAccessContent(
    private val contentAllowed: Boolean,
    private val pageState: MutableState<String>,
    private val context: Context,
    private val accessLaunchStartedAt: Long,
    private val accessState: PanelActivationState,
    private val scope: CoroutineScope,
    private val multiRepository: MultiPlaylistRepository,
    private val sharedLivePlayer: ExoPlayer,
    private val prefs: SharedPreferences,
    private val controlStore: ContentControlStore,
    private val liveCatalog: List<Channel>,
    private val episodeRepository: XtreamEpisodeRepository,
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
    // Shows the activation page over the backdrop, otherwise the app behind the access guard.
    @Composable
    operator fun invoke() {
        // Reading pageState.value inside the composable subscribes this call to it. When the
        // callbacks below set the value to "Welcome", the next recomposition takes the else branch
        // and the activation UI leaves composition.
        if (pageState.value == "Activation") {
            // Box stacks its children in declaration order. The backdrop image is drawn first and
            // the activation screen last, so the screen sits on top. The black background lies
            // beneath both.
            Box(Modifier.fillMaxSize().background(Black)) {
                // Crop scales the drawable to fill the whole box and keeps its aspect ratio,
                // cutting off whatever overflows. A null contentDescription marks the image as
                // decorative for accessibility services.
                Image(
                    painter = painterResource(R.drawable.world4k_gold_backdrop),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // remember with no key keeps one lambda instance across recompositions, so the
                // activation screen gets the same callback object each time instead of a new one.
                val onBack: () -> Unit = remember { { pageState.value = "Welcome" } }
                // Keyed on context, so the lambda is rebuilt only when a different context
                // arrives. Then it checks access against that context and the stored launch
                // timestamp.
                val onCheckAgain: () -> Unit = remember(context) {
                    {
                        // If access is now granted, recreate() tears down and rebuilds the
                        // activity, so the app starts over with a fresh composition. If the
                        // context is not an Activity, the safe cast gives null and nothing
                        // happens, and the page stays "Activation".
                        if (hasContentAccess(context, accessLaunchStartedAt)) {
                            (context as? Activity)?.recreate()
                        } else {
                            // Without access, the user is sent back to "Welcome" rather than left
                            // on the activation page. Either way, the check never sets
                            // contentAllowed directly.
                            pageState.value = "Welcome"
                        }
                    }
                }
                // Declared last in the Box, so it draws above the backdrop. Its arguments are
                // positional, so the back callback must stay first and the recheck callback
                // second.
                World4KActivationScreen(onBack, onCheckAgain)
            }
        } else {
            // The guard receives the flag and two content lambdas, and the guard itself decides
            // which one is composed. Both lambdas are passed positionally, so their order must
            // match the guard's parameter order.
            ActivationAccessGuard(
                contentAllowed,
                {
                    // A new locked-content object is built and invoked each time this lambda
                    // composes. It gets only the four values it needs, including pageState, so it
                    // can change the page too.
                    World4KAccessLockedContent(accessState, accessLaunchStartedAt, context, pageState)()
                },
                {
                    // Every argument here is positional, and many share a type, such as the
                    // MutableState<String> and MutableState<Boolean> runs. Swapping two neighbours
                    // still compiles but wires the wrong state into a screen. Any edit must follow
                    // the unlocked-content constructor order exactly, including context appearing
                    // after liveCatalog rather than in its place in this class's own parameter
                    // list.
                    World4KAccessUnlockedContent(
                        accessState, accessLaunchStartedAt, scope, multiRepository, sharedLivePlayer, prefs,
                        controlStore, liveCatalog, context, episodeRepository, pageState, accessNowState,
                        startupStageState, applyingSourcesState, applyStageState, applyFailureState,
                        retrySourcesState, loadingState, statusState, selectedState, detailState, fullScreenState,
                        categoryState, lastLiveCategoryState, queryState, channelsState, multiEnabledState,
                        startupLoadingState, catalogViewsState, startupFailureState, startupAttemptState,
                        restoreLiveFocusState, selectedMediaKindState, pinActionState, pinPromptState,
                        episodeJobState, episodeRequestState, episodeParentState, episodeChoicesState,
                        episodeFailureState, episodeLoadingState, detailOriginState, playbackEpisodesState,
                        lastLiveSelectionState, playerChoiceState, historyState, recoveredGenerationAtEntry,
                        playbackPositionsState, playbackDurationsState, vodEpisodesBusyState, vodEpisodesParentState,
                        vodEpisodesErrorState, favoritesState, vodEpisodesJobState, subtitlesEnabledState,
                        subtitlesSizeState, subtitlesColorState, subtitlesBackgroundState, watchedMarksState,
                        confirmExitState, manageTargetState, activeSortScreenState, showHiddenContentState,
                        showParentalSettingsState, restorePosterFocusState, playlistReturnPageState,
                        globalSearchOriginState, deviceInfoFromSetupState, multiUiState, livePreview, wide,
                        movieCatalog, movieGridState, seriesCatalog, seriesGridState, catchUpRepository,
                        deviceTypeState, uiScaleState, automaticSizeState, hideLivePageState, hideMoviesPageState,
                        hideSeriesPageState, showClockState, timeFormatState, reloadNoticeState, playlistUrlState,
                        pendingAppUpdateState, appUpdateDialogState, homeVodCategoryState, homeSeriesCategoryState,
                        liveSortModeState, moviesSortModeState, seriesSortModeState, lastMovieUrlState,
                        lastMovieSourceIdState, lastSeriesUrlState, lastSeriesSourceIdState, appLanguageState,
                        hiddenSectionState, settingsDialogState, playlistTextState,
                    )()
                },
            )
        }
    }
}
