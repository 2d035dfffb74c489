package com.cymevia.player

import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.ExoPlayer

/**
 * Packages the browse screen body so it can be built once and invoked where it is shown. Each
 * field keeps the reference it was given at construction, so a changed value needs a new instance.
 */
internal class PlayerBrowsePage(
    private val browseExoPlayer: ExoPlayer,
    private val browseSourceId: String,
    private val onBrowseSourceChange: (String) -> Unit,
    private val filteredBrowseItems: List<Channel>,
    private val browsePosterIndex: PosterBrowseIndex,
    private val manageTarget: ManageTarget?,
    private val onManageTargetChange: (ManageTarget) -> Unit,
    private val browseGenre: String,
    private val onBrowseGenreChange: (String) -> Unit,
    private val browseQuery: String,
    private val onBrowseSearchChange: (String) -> Unit,
    private val contentHandled: Set<String>,
    private val onClearMediaCenter: (Channel) -> Unit,
    private val selectedChannel: Channel?,
    private val onOpenSeries: (Channel) -> Unit,
    private val onExitSeasonDetail: () -> Unit,
    private val inMultiView: Boolean,
    private val onCloseMultiView: () -> Unit,
    private val browseSourceBusy: Boolean,
    private val browseSources: List<SavedSource>,
    private val reloadSection: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Forwards every captured field in playerBrowseContent's order. Any new
        // playerBrowseContent parameter without a default needs a matching field here.
        playerBrowseContent(
            browseExoPlayer,
            browseSourceId,
            onBrowseSourceChange,
            filteredBrowseItems,
            browsePosterIndex,
            manageTarget,
            onManageTargetChange,
            browseGenre,
            onBrowseGenreChange,
            browseQuery,
            onBrowseSearchChange,
            contentHandled,
            onClearMediaCenter,
            selectedChannel,
            onOpenSeries,
            onExitSeasonDetail,
            inMultiView,
            onCloseMultiView,
            browseSourceBusy,
            browseSources,
            reloadSection,
        )
    }
}
