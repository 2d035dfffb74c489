package com.cymevia.player

import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer

/**
 * Packages the browse screen body as a function of (Composer?, Int) so it can be passed where a
 * composable lambda is expected. Each field keeps the reference it was given at construction, so a
 * changed value needs a new instance.
 */
internal class MainActivityLambda92(
    private val browseExoPlayer: ExoPlayer,
    private val browseSourceId: String,
    private val onBrowseSourceChange: (String) -> Unit,
    private val filteredBrowseItems: List<Channel>,
    private val browsePosterIndex: PosterBrowseIndex?,
    private val manageTarget: ManageTarget?,
    private val controlStore: ContentControlStore,
    private val onManageTargetChange: (ManageTarget?) -> Unit,
    private val browseGenre: String,
    private val onBrowseGenreChange: (String) -> Unit,
    private val browseQuery: String,
    private val onBrowseSearchChange: (String) -> Unit,
    private val contentHandled: Set<String>,
    private val onClearMediaCenter: (String) -> Unit,
    private val selectedChannel: Channel?,
    private val seasonDetailEntries: List<Channel>,
    private val onOpenSeries: (Channel?) -> Unit,
    private val onExitSeasonDetail: () -> Unit,
    private val inMultiView: Boolean,
    private val onCloseMultiView: () -> Unit,
    private val browseSourceBusy: Boolean,
    private val browseSources: List<PlaylistSource>,
    private val reloadSection: () -> Unit,
    private val browseListIndex: Int,
    private val browseListOffset: Int,
    private val browseCardWidth: Int,
    private val browseCardHeight: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // Forwards every captured field by name, with composer and changed passed through as
        // received. Any new mainActivityContent92 parameter without a default needs a matching
        // field here.
        mainActivityContent92(
            browseExoPlayer = browseExoPlayer,
            browseSourceId = browseSourceId,
            onBrowseSourceChange = onBrowseSourceChange,
            filteredBrowseItems = filteredBrowseItems,
            browsePosterIndex = browsePosterIndex,
            manageTarget = manageTarget,
            controlStore = controlStore,
            onManageTargetChange = onManageTargetChange,
            browseGenre = browseGenre,
            onBrowseGenreChange = onBrowseGenreChange,
            browseQuery = browseQuery,
            onBrowseSearchChange = onBrowseSearchChange,
            contentHandled = contentHandled,
            onClearMediaCenter = onClearMediaCenter,
            selectedChannel = selectedChannel,
            seasonDetailEntries = seasonDetailEntries,
            onOpenSeries = onOpenSeries,
            onExitSeasonDetail = onExitSeasonDetail,
            inMultiView = inMultiView,
            onCloseMultiView = onCloseMultiView,
            browseSourceBusy = browseSourceBusy,
            browseSources = browseSources,
            reloadSection = reloadSection,
            browseListIndex = browseListIndex,
            browseListOffset = browseListOffset,
            browseCardWidth = browseCardWidth,
            browseCardHeight = browseCardHeight,
            composer = composer,
            changed = changed,
        )
    }
}
