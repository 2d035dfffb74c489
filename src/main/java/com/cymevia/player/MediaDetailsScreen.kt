/*
 * Renders the details screen for a movie or a series and loads the data behind it.
 * MediaDetailsScreen owns the state. An effect keyed on the item, a retry counter and the catalog
 * runs loadMediaDetails on the IO dispatcher and stores the result, and MediaDetailsContent draws
 * that result statelessly as a backdrop, poster, metadata, action buttons and either a season
 * browser or a row of related titles. Retry increments the counter to rerun the load with refresh
 * set. Choosing a trailer stores its url, which overlays InAppTrailer until it is dismissed.
 * DetailButton, DetailPoster and SeasonEpisodeBrowser are the shared building blocks the content
 * composes.
 */
package com.cymevia.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Accent gold used for titles, borders, focus highlights and progress across every component in
 * this screen.
 */
internal val DetailGold = Color(0xFFFFC34D)

/**
 * Stateful entry point that holds the loaded details, loading flag, error text and retry counter,
 * and passes them down to the stateless MediaDetailsContent. positionMs drives the movie's
 * continue label, while positions and history feed the choice of a series resume episode.
 */
@Composable
internal fun MediaDetailsScreen(
    item: Channel,
    series: Boolean,
    positionMs: Long,
    favorite: Boolean,
    onPlay: () -> Unit,
    positions: Map<String, Long>,
    history: List<HistoryEntry>,
    catalog: List<Channel>,
    onEpisode: (Channel) -> Unit,
    onRelated: (Channel) -> Unit,
    onFavorite: () -> Unit,
    onBack: () -> Unit,
    onMessage: (String) -> Unit,
    onEpisodesReady: (List<Channel>) -> Unit = {}
) {
    val context = LocalContext.current
    // Repositories are remembered per context, so recompositions reuse the same instances.
    val movieRepository = remember(context) { MovieDetailsRepository(context) }
    val seriesRepository = remember(context) { XtreamEpisodeRepository(context) }
    // This state and the three below are keyed on sourceId and url, so opening another item starts
    // with empty details, no error and a retry count of zero.
    var details by remember(item.sourceId, item.url) { mutableStateOf(MediaDetailsData()) }
    var loading by remember(item.sourceId, item.url) { mutableStateOf(false) }
    var error by remember(item.sourceId, item.url) { mutableStateOf("") }
    // Stays 0 on first open, and each Retry increments it. The increment restarts the load effect
    // and also makes loadMediaDetails see a value above 0.
    var reloadToken by remember(item.sourceId, item.url) { mutableIntStateOf(0) }
    ContentLoadingScreenAwake(loading)
    // Reruns when the item, the retry counter or the catalog changes. A key change cancels the
    // running load, so an older request does not assign its result after a newer one has started.
    LaunchedEffect(item.sourceId, item.url, reloadToken, catalog) {
        loading = true
        error = ""
        if (!series) {
            // For a movie, catalog parts are shown at once so the parts row appears before the
            // slower load finishes. A series keeps its previous details while a retry runs.
            details = MediaDetailsData(parts = localMovieParts(item, catalog))
        }
        try {
            details = withContext(Dispatchers.IO) {
                loadMediaDetails(series, item, seriesRepository, movieRepository, catalog, reloadToken)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only a PlaylistReadException's message is shown; any other exception, or a null
            // message, falls back to the generic retry text. On failure, details keep whatever
            // value they had before.
            error = (cause as? PlaylistReadException)?.message
                ?: "Details unavailable; retry"
        } finally {
            // Cleared in finally so the progress bar and the disabled Retry end on success,
            // failure and cancellation alike.
            loading = false
        }
    }
    // Reports episodes to the caller whenever the list changes, including the empty list before
    // any load completes, and only for a series.
    LaunchedEffect(item.sourceId, item.url, details.episodes) {
        if (series) onEpisodesReady(details.episodes)
    }
    // Collects up to 12 other titles from the same source and group, excluding the current url and
    // dropping repeated urls. It is recomputed only when the item or catalog changes. Example: a
    // group of 20 where two entries share a url yields the first 12 distinct others in catalog
    // order.
    val related = remember(item, catalog) {
        catalog.asSequence()
            .filter { it.sourceId == item.sourceId && it.group == item.group && it.url != item.url }
            .distinctBy { it.url }
            .take(12)
            .toList()
    }
    // Non-null while a trailer is showing, and the overlay's dismiss callback resets it to null.
    // Because it is keyed on the item, switching titles closes the overlay.
    var trailerUrl by remember(item.sourceId, item.url) { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Retry is wired to reloadToken++, and the trailer callback stores the url that opens the
        // overlay.
        MediaDetailsContent(item, series, details, loading, error, positionMs, positions, history, favorite, related, onPlay, onEpisode, onFavorite, onBack, { reloadToken++ }, onRelated, { trailer -> trailerUrl = trailer })
        // Composed after the content inside the same Box, so the trailer draws on top of it.
        trailerUrl?.let { InAppTrailer(it, item) { trailerUrl = null } }
    }
}

/**
 * Stateless rendering of loaded details, with every user action leaving through a callback. Sizes
 * scale with the available height, and the button that takes initial focus depends on whether a
 * series resume episode exists.
 */
@Composable
internal fun MediaDetailsContent(
    item: Channel,
    series: Boolean,
    data: MediaDetailsData,
    loading: Boolean,
    error: String,
    positionMs: Long,
    positions: Map<String, Long>,
    history: List<HistoryEntry>,
    favorite: Boolean,
    related: List<Channel>,
    onPlay: () -> Unit,
    onEpisode: (Channel) -> Unit,
    onFavorite: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onRelated: (Channel) -> Unit,
    onTrailer: (String) -> Unit
) {
    var expandedPlot by remember(item.sourceId, item.url) { mutableStateOf(false) }
    // Records whether the collapsed plot is clipped. Keying on the plot text makes new text start
    // unmeasured.
    var plotOverflows by remember(item.sourceId, item.url, data.metadata.plot) { mutableStateOf(false) }
    val metadata = data.metadata
    // Movie parts, when there are any, replace the same-category titles in the bottom row.
    val displayRelated = if (data.parts.isNotEmpty()) data.parts else related
    val episodes = data.episodes
    // Chooses the series episode offered for Resume from saved positions and history; a null
    // result hides the Resume button.
    val resumeEpisode = remember(item, episodes, positions, history) {
        resumeSeriesEpisode(item, data.episodes, positions, history)
    }
    // One requester is shared by Resume and Watch. Watch's modifier attaches it only when Resume
    // does not, so exactly one of the two holds it.
    val initialFocus = remember(item.url) { FocusRequester() }
    // Keyed by url and by which focus target is ready, so focus is requested once per opened item
    // and again when loaded episodes enable Watch or add Resume, not on every recomposition.
    LaunchedEffect(item.url, resumeEpisode != null, episodes.isNotEmpty()) {
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos { }
        // runCatching keeps a requester that is not attached yet from throwing.
        runCatching { initialFocus.requestFocus() }
    }
    BoxWithConstraints(Modifier.fillMaxSize().testTag("media_details")) {
        // Heights below 420dp switch to smaller fonts, buttons, gaps and tiles.
        val compact = maxHeight < 420.dp
        // The hero takes 61% of the height for a series, leaving room for episodes, or 74% for a
        // movie, with a floor of 230dp or 300dp. Example: a 540dp series gives max(300, 329.4) =
        // 329.4dp; a 400dp movie is compact and gives max(230, 296) = 296dp.
        val heroHeight = maxOf(if (compact) 230.dp else 300.dp, maxHeight * if (series) 0.61f else 0.74f)
        // Example: at 540dp this is 145.8dp. Below about 481dp the 130dp floor applies.
        val episodeBrowserHeight = maxOf(130.dp, maxHeight * 0.270f)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The backdrop is drawn only when metadata supplies one. The gradient above it is most
            // opaque at the left, where the text sits.
            if (metadata.backdrop.isNotBlank()) AsyncImage(metadata.backdrop, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xF20B0907), Color(0xB50B0907), Color(0x800B0907)))))
            // The whole page scrolls, because the header, hero and episode browser together can
            // exceed the screen height.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    Arrangement.End,
                    Alignment.CenterVertically
                ) {
                    // Focus is tracked only to thicken the border to 2dp.
                    var retryFocused by remember { mutableStateOf(false) }
                    // Disabled while loading, so repeated presses do not keep restarting the load
                    // effect.
                    OutlinedButton(
                        onClick = onRetry,
                        enabled = !loading,
                        modifier = Modifier.height(44.dp).widthIn(min = 128.dp).testTag("details_reload").onFocusChanged { retryFocused = it.hasFocus },
                        shape = RoundedCornerShape(9.dp),
                        border = BorderStroke(if (retryFocused) 2.dp else 1.dp, DetailGold),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xE6101115), contentColor = DetailGold, disabledContainerColor = Color(0xE6101115), disabledContentColor = Color.Gray),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                    ) { Text("Retry") }
                }
                // Poster and text split the hero width 29 to 71 by weight.
                Row(Modifier.fillMaxWidth().height(heroHeight).testTag("details_hero"), horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 24.dp), verticalAlignment = Alignment.Top) {
                DetailPoster(metadata.poster.ifBlank { item.logo }, item.name, Modifier.weight(0.29f).fillMaxHeight().testTag("details_poster_image"))
                Column(Modifier.weight(0.71f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The text column takes the hero height left after the buttons and scrolls on
                    // its own, so a long plot or cast never pushes the buttons out of the hero.
                    Column(
                        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                    Text(metadata.title.ifBlank { item.name }, color = DetailGold, fontSize = if (compact) 24.sp else 34.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Clip, modifier = Modifier.fillMaxWidth().scrollingName())
                    // Blank entries are dropped so separators appear only between present values.
                    // Example: year "2019", blank genre, duration "2h" on a movie renders "2019  |
                    // 2h". The season count is the number of keys returned by episodeSeasons.
                    val badges = listOf(metadata.year, metadata.genre, metadata.duration, if (series && data.episodes.isNotEmpty()) "${episodeSeasons(data.episodes).size} ${tr("Seasons")}" else "").filter { it.isNotBlank() }
                    if (badges.isNotEmpty()) Text(badges.joinToString("  |  "), color = Color.White, fontSize = if (compact) 11.sp else 15.sp)
                    // The loaded rating wins, and the catalog item's numeric rating is the
                    // fallback. When neither is present, the line is hidden.
                    val rating = metadata.rating.ifBlank { item.rating?.toString().orEmpty() }
                    if (rating.isNotBlank()) Text("★  $rating / 10", color = DetailGold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (metadata.plot.isNotBlank()) {
                        // onTextLayout records overflow only while collapsed. Once expanded, the
                        // flag keeps its last value, so Read less stays available.
                        Text(
                            metadata.plot,
                            color = Color(0xFFE4E0DA),
                            fontSize = if (compact) 13.sp else 17.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (expandedPlot) Int.MAX_VALUE else 3,
                            onTextLayout = { if (!expandedPlot) plotOverflows = it.hasVisualOverflow }
                        )
                        // The button shows when the three-line plot was clipped, or while expanded
                        // so the plot can collapse again.
                        if (plotOverflows || expandedPlot) {
                            DetailButton(
                                if (expandedPlot) "Read less" else "Read more",
                                Modifier.height(32.dp)
                            ) { expandedPlot = !expandedPlot }
                        }
                    }
                    if (metadata.director.isNotBlank()) Text("${tr("Director")}: ${metadata.director}", color = DetailGold, fontSize = 12.sp)
                    if (metadata.cast.isNotBlank()) Text("${tr("Cast")}: ${metadata.cast}", color = Color.LightGray, fontSize = 12.sp)
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = DetailGold)
                    if (error.isNotBlank()) Text(error, color = Color.LightGray, fontSize = 11.sp)
                    // Fallback line: after loading ends with neither plot nor genre, the group
                    // name is shown instead.
                    if (!loading && metadata.plot.isBlank() && metadata.genre.isBlank()) Text(item.group, color = Color.LightGray, fontSize = 12.sp)
                    }
                    // Appears only for a series with a resume episode, and then takes the initial
                    // focus instead of Watch.
                    if (series && resumeEpisode != null) DetailButton("${tr("Resume")} ${episodeLabel(resumeEpisode)}", Modifier.fillMaxWidth().height(38.dp).focusRequester(initialFocus).testTag("details_resume")) { onEpisode(resumeEpisode) }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label becomes Continue Watching only for a movie with a saved
                        // position above zero. The button is enabled for movies, for a series once
                        // episodes exist, or for a series whose seriesId is blank.
                        DetailButton(
                            label = tr(if (!series && positionMs > 0) "Continue Watching" else "Watch Now"),
                            modifier = Modifier.weight(1.1f)
                                .height(if (compact) 40.dp else 52.dp)
                                .then(if (resumeEpisode != null && series) Modifier else Modifier.focusRequester(initialFocus))
                                .testTag("details_watch"),
                            enabled = !series || data.episodes.isNotEmpty() || item.seriesId.isBlank()
                        ) {
                            // For a series, this plays the first episode in loaded order, not the
                            // resume episode; in every other case the item itself plays.
                            if (series && data.episodes.isNotEmpty()) onEpisode(data.episodes.first()) else onPlay()
                        }
                        // Disabled without a trailer url. A click hands the url up, and the screen
                        // opens the overlay.
                        DetailButton(
                            tr("Trailer"), Modifier.weight(0.8f).height(if (compact) 40.dp else 52.dp).testTag("details_trailer"),
                            enabled = metadata.trailer.isNotBlank()
                        ) { onTrailer(metadata.trailer) }
                        DetailButton(
                            "${if (favorite) "♥" else "♡"} ${tr(if (favorite) "Remove Favorite" else "Add Favorite")}",
                            Modifier.weight(1.1f).height(if (compact) 40.dp else 52.dp)
                        ) { onFavorite() }
                    }
                    if (!series && positionMs > 0) {
                        // Minutes come from integer division: 125,000ms shows 2 min, and anything
                        // under 60,000ms shows 0.
                        Text("${tr("Continue Watching")} · ${positionMs / 60_000} ${tr("min")}", color = DetailGold, fontSize = 11.sp)
                    }
                }
                }
                if (series) {
                    Text(tr("Seasons & Episodes"), color = DetailGold, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (data.episodes.isNotEmpty()) {
                        // Focus is not requested here because it goes to Resume or Watch. The
                        // browser opens on the resume episode's season when there is one.
                        SeasonEpisodeBrowser(
                            episodes = data.episodes,
                            positions = positions,
                            modifier = Modifier.fillMaxWidth().height(episodeBrowserHeight),
                            initialSeason = resumeEpisode?.let { episodeSeason(it) },
                            requestInitialFocus = false,
                            onSelect = onEpisode
                        )
                    } else {
                        // Separates a load still running from a finished load that returned no
                        // episodes.
                        Text(
                            tr(if (loading) "Loading…" else "No episodes available from this source"),
                            color = Color.LightGray,
                            fontSize = 12.sp
                        )
                    }
                } else if (displayRelated.isNotEmpty()) {
                    Text(
                        if (data.parts.isNotEmpty()) "Movie Parts" else tr("More in this category"),
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.height(if (compact) 110.dp else 145.dp)
                    ) {
                        // Keys come from mediaItemKey, so per-tile state such as focus follows the
                        // title rather than its index when the list changes.
                        items(displayRelated.size, key = { index -> mediaItemKey(displayRelated[index]) }) { index ->
                            val poster = displayRelated[index]
                            // Per-tile focus flag that switches the poster border to gold and 2dp.
                            val focused = remember { mutableStateOf(false) }
                            Column(
                                Modifier.width(if (compact) 74.dp else 90.dp).fillMaxHeight().onFocusChanged { focused.value = it.hasFocus }.clickable {
                                    onRelated(poster)
                                },
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                val posterShape = RoundedCornerShape(6.dp)
                                val posterBorder = if (focused.value) 2.dp else 1.dp
                                Box(
                                    Modifier.fillMaxWidth().weight(1f).clip(posterShape)
                                        .border(posterBorder, if (focused.value) DetailGold else Color.White.copy(0.18f), posterShape).background(Color.DarkGray)
                                ) {
                                    AsyncImage(poster.logo, poster.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                }
                                Text(poster.name, color = Color.White, fontSize = if (compact) 9.sp else 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Surface-based button used throughout the screen. Focus, tracked locally, gives a warmer fill and
 * a thicker, fully opaque gold border, and primary gives the same fill without focus. When
 * disabled, the border and text turn gray but the fill still follows focus and primary.
 */
@Composable
internal fun DetailButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val container = if (primary || focused) Color(0xB87A4E0D) else Color(0x88171410)
    val shape = RoundedCornerShape(9.dp)
    Surface(onClick, modifier.onFocusChanged { focused = it.isFocused }, enabled = enabled, shape = shape, color = container, border = BorderStroke(if (focused) 2.dp else 1.dp, if (enabled) DetailGold.copy(alpha = if (focused) 1f else 0.65f) else Color.Gray.copy(alpha = 0.4f))) {
        Box(Modifier.padding(horizontal = 6.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (enabled) Color.White else Color.Gray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shows the image scaled to fit inside a gold-bordered frame. When the url is blank, a movie icon
 * stands in the centre instead.
 */
@Composable
internal fun DetailPoster(url: String, title: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(10.dp)
    Box(modifier.clip(shape).border(1.dp, DetailGold.copy(alpha = 0.7f), shape).background(Color(0x66000000)), contentAlignment = Alignment.Center) {
        if (url.isNotBlank()) AsyncImage(url, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Icon(Icons.Default.Movie, null, Modifier.size(38.dp), tint = DetailGold)
    }
}

/**
 * Loads what the details screen shows. A series comes from the provider's series info, or from the
 * local catalog's episodes when it has no series id; a movie comes from the provider's movie info
 * with its parts found in the local catalog. A Retry (reloadToken above 0) bypasses the caches.
 */
internal fun loadMediaDetails(
    series: Boolean,
    item: Channel,
    seriesRepository: XtreamEpisodeRepository,
    movieRepository: MovieDetailsRepository,
    catalog: List<Channel>,
    reloadToken: Int,
): MediaDetailsData {
    val refresh = reloadToken > 0
    if (series) {
        // A blank xcId of the seriesId selects the catalog path. That result carries only
        // episodes, with default metadata.
        if (xcId(item.seriesId).isBlank()) return MediaDetailsData(episodes = localSeriesEpisodes(item, catalog))
        return seriesRepository.loadDetails(item, refresh)
    }
    // Parts are recomputed from the catalog and overwrite any parts carried by the repository
    // result.
    return movieRepository.load(item, refresh).copy(parts = localMovieParts(item, catalog))
}

/**
 * Example: season 2, episode 5 gives "S2 E5". If either number is null, the name up to the first "
 * · " is used, or the whole name when it has none.
 */
internal fun episodeLabel(item: Channel): String = if (item.seasonNumber != null && item.episodeNumber != null) "S${item.seasonNumber} E${item.episodeNumber}" else item.name.substringBefore(" · ")
/**
 * Two panes: a column of season tabs and a row of the selected season's episodes. The selected
 * season is local state, so tapping a tab swaps the row, and tapping an episode calls onSelect.
 */
@Composable
internal fun SeasonEpisodeBrowser(
    episodes: List<Channel>,
    positions: Map<String, Long>,
    modifier: Modifier = Modifier,
    initialSeason: Int? = null,
    requestInitialFocus: Boolean = false,
    onSelect: (Channel) -> Unit
) {
    val seasons = remember(episodes) { episodeSeasons(episodes) }
    // Starts on initialSeason only if the map contains it, else the first season key, else 1 for
    // an empty list. Example: initialSeason 4 with seasons {1, 2} starts on 1. It is reset when
    // episodes or initialSeason change.
    var selectedSeason by remember(episodes, initialSeason) { mutableIntStateOf(initialSeason?.takeIf { seasons.containsKey(it) } ?: seasons.keys.firstOrNull() ?: 1) }
    // Attached only to the selected tab, so a focus request lands on the current season.
    val seasonFocus = remember { FocusRequester() }
    LaunchedEffect(episodes, requestInitialFocus) {
        // Skips the request when it is not asked for or when there are no episodes and so no tabs.
        if (!requestInitialFocus || episodes.isEmpty()) return@LaunchedEffect
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos { }
        runCatching { seasonFocus.requestFocus() }
    }
    // Empty when the selected season has no entry, which leaves the episode row blank.
    val visibleEpisodes = seasons[selectedSeason].orEmpty()
    Row(
        modifier.testTag("season_browser"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        LazyColumn(Modifier.width(112.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(seasons.keys.toList()) { season ->
                val selected = season == selectedSeason
                val focused = remember { mutableStateOf(false) }
                Surface(
                    onClick = {
                        selectedSeason = season
                    },
                    modifier = Modifier.testTag("season_tab_$season").fillMaxWidth().height(42.dp)
                        .then(if (selected) Modifier.focusRequester(seasonFocus) else Modifier)
                        .onFocusChanged { focused.value = it.hasFocus },
                    color = when {
                        // Focus overrides selection for the fill; the selected tab otherwise gets
                        // a faint gold.
                        focused.value -> DetailGold
                        selected -> DetailGold.copy(alpha = 0.23f)
                        else -> Color.Black.copy(alpha = 0.22f)
                    },
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(if (focused.value) 2.dp else 1.dp, if (selected) DetailGold else Color.White.copy(alpha = 0.22f))
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            "${tr("Season")} $season",
                            color = if (focused.value) Color.Black else if (selected) DetailGold else Color.White,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }
        LazyRow(
            Modifier.weight(1f).fillMaxHeight().testTag("season_episodes_$selectedSeason"),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys come from mediaItemKey, the same key used to look up saved progress below.
            items(visibleEpisodes.size, key = { index -> mediaItemKey(visibleEpisodes[index]) }) { index ->
                val episode = visibleEpisodes[index]
                var focused by remember { mutableStateOf(false) }
                // Progress is looked up by mediaItemKey. A missing entry counts as 0 and shows no
                // resume strip.
                val resume = positions[mediaItemKey(episode)] ?: 0L
                Column(
                    Modifier.width(162.dp).fillMaxHeight()
                        .onFocusChanged { state -> focused = state.hasFocus }
                        .clickable { onSelect(episode) },
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // The test tag falls back to season 1 and the 1-based index when an episode
                    // lacks its numbers.
                    Box(
                        Modifier.testTag("season_episode_poster_${episode.seasonNumber ?: 1}_${episode.episodeNumber ?: index + 1}")
                            .fillMaxWidth().weight(1f).clip(RoundedCornerShape(7.dp))
                            .background(Color.Black.copy(alpha = 0.28f))
                            .border(if (focused) 2.dp else 1.dp, if (focused) DetailGold else Color.White.copy(alpha = 0.18f), RoundedCornerShape(7.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        if (episode.logo.isNotBlank()) {
                            AsyncImage(episode.logo, episode.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        } else {
                            Text(episodeLabel(episode), color = if (focused) DetailGold else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        // Example: a saved 90,000ms reads "Resume 1 min"; a position under a
                        // minute still shows, reading 0 min.
                        if (resume > 0L) {
                            Text(
                                "${tr("Resume")} ${resume / 60_000} ${tr("min")}",
                                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.72f)).padding(3.dp),
                                color = DetailGold,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Text(
                        buildString {
                            append(episodeLabel(episode))
                            // Appends the text after the last " · " as a title unless it is blank
                            // or already inside the label. Example: a name "S1 E3 · Pilot" with no
                            // numbers gives the label "S1 E3" plus " · Pilot"; a name without " ·
                            // " adds nothing.
                            episode.name.substringAfterLast(" · ", "").let { title -> if (title.isNotBlank() && title !in episodeLabel(episode)) append(" · ").append(title) }
                        },
                        color = Color.White,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
