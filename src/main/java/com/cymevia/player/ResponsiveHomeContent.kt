/*
 * Builds the home screen inside a window-sized box: a header row with logo, title, status area,
 * reload and settings buttons and an optional clock, then a row of up to three section tiles, a
 * fixed row of four action tiles and an optional reload notice. All sizes come from
 * homeWindowLayout applied to the box's maximum width and height, and widths under 620 dp move the
 * status area onto its own line below the header. Every tap reports a page name string through
 * onOpenPage, with openPageFor renaming the action label "Favorite". Apart from the clock
 * timestamp, everything shown is read from constructor values, so new state reaches the screen
 * only when the caller passes new values.
 */
package com.cymevia.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Holds what the home screen needs in order to draw itself and report taps, and is called like a
 * composable function through invoke.
 */
internal class ResponsiveHomeContent(
    private val userScale: Float,
    private val statusContent: (@Composable ((Modifier) -> Unit))?,
    private val homeSources: List<SavedSource>,
    private val homeRelease: World4KUpdateRelease?,
    private val onHomeUpdate: () -> Unit,
    private val reloading: Boolean,
    private val reloadNotice: String,
    private val showClock: Boolean,
    private val timeFormat: String,
    private val onOpenPage: (String) -> Unit,
    private val settingsHomeFocus: FocusRequester,
    private val hideLive: Boolean,
    private val liveHomeFocus: FocusRequester,
    private val hideMovies: Boolean,
    private val hideSeries: Boolean
) {
    /**
     * Lays the whole screen out from the constraints of the enclosing box, so the same instance
     * adapts to any window size it is invoked in.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val layout = homeWindowLayout(scope.maxWidth.value, scope.maxHeight.value)
        // Below 620 dp the status area leaves the header row and fills the width underneath it,
        // leaving room for the logo, title and buttons.
        val compactHeader = scope.maxWidth < 620.dp
        val frameHeight = layout.frameHeight.dp
        val gap = layout.gap.dp
        val headerHeight = layout.headerHeight
        // The 48 dp floor applies only to wide headers. A headerHeight of 40 gives a 48 dp row
        // when wide and a 40 dp row when compact.
        val headerRowHeight = (if (compactHeader) headerHeight else headerHeight.coerceAtLeast(48f)).dp
        val actionRowHeight = layout.actionHeight.dp
        // The button size is 0.78 of the header height, clamped to 28..54. For example, 50 gives
        // 39 dp, 30 gives 23.4 and is raised to 28, and 80 gives 62.4 and is capped at 54.
        val headerButtonSize = min(max(headerHeight * 0.78f, 28f), 54f).dp
        val localDensity = LocalDensity.current
        val contentScale = ContentScale.Fit
        // The first bound scales with the header and user scale, clamped to 11..24 sp. The second
        // bound divides by the system font scale so the two title lines still fit the header. For
        // example, header 60, userScale 1 and fontScale 1 give min(17.4, 28.6) = 17.4 sp, while
        // fontScale 2 lowers the result to 14.3 sp.
        val titleFontSize = min((headerHeight * 0.29f * userScale).coerceIn(11f, 24f), headerHeight / (localDensity.fontScale * 2.1f)).sp
        Column(
            modifier = Modifier.fillMaxWidth(0.94f).height(frameHeight),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(headerRowHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The logo is sized at three quarters of the header height, so it stays inside the
                // row at every window size.
                Image(
                    painter = painterResource(id = R.drawable.world4k_official_logo),
                    contentDescription = "WORLD 4K PLAYER official logo",
                    modifier = Modifier.size((headerHeight * 0.75f).dp).homeLogoMotion(),
                    contentScale = contentScale
                )
                Spacer(Modifier.width(gap))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        tr("WORLD"),
                        color = Gold,
                        fontSize = titleFontSize,
                        fontWeight = FontWeight.Black,
                        lineHeight = (titleFontSize.value * 1.12f).sp,
                        maxLines = 1
                    )
                    // The subtitle font and line height are derived from the title size, so both
                    // lines shrink together under the font-scale cap.
                    Text(
                        tr("4K PLAYER"),
                        color = Color.White,
                        fontSize = (titleFontSize.value * 0.65f).sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = (titleFontSize.value * 0.73f).sp,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.width(gap))
                // In compact mode this weighted spacer takes the free width, pushing the buttons
                // and clock to the far end of the row.
                if (compactHeader) Spacer(Modifier.weight(1f))
                if (!compactHeader) {
                    // A caller-supplied status slot replaces the default HomeStatusBar. Its 3.5
                    // weight claims the row width left over by the fixed-size items.
                    if (statusContent != null) statusContent.invoke(Modifier.weight(3.5f))
                    else HomeStatusBar(homeSources, homeRelease, onHomeUpdate, Modifier.weight(3.5f))
                    Spacer(Modifier.width(gap))
                }
                PlayerRemoteFocusFrame(
                    Modifier.size(headerButtonSize).border(1.dp, Gold, RoundedCornerShape(8.dp))
                ) {
                    // Disabled while a reload is in progress, so another reload cannot be started
                    // until the current one ends.
                    IconButton(
                        onClick = { onOpenPage("Reload") },
                        enabled = !reloading,
                        modifier = Modifier.size(headerButtonSize)
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Reload", tint = Gold)
                    }
                }
                Spacer(Modifier.width(gap))
                PlayerRemoteFocusFrame(
                    Modifier.size(headerButtonSize).border(1.dp, Gold, RoundedCornerShape(8.dp))
                ) {
                    IconButton(
                        onClick = { onOpenPage("Settings") },
                        modifier = Modifier.size(headerButtonSize).focusRequester(settingsHomeFocus)
                    ) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Gold)
                    }
                }
                if (showClock) {
                    Spacer(Modifier.width(gap))
                    // remember keeps the timestamp across recompositions. Each write to it
                    // recomposes the clock text.
                    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
                    // Keeps the clock text current while the home screen is shown
                    LaunchedEffect(timeFormat) {
                        // The loop never exits by itself. It is cancelled when showClock turns
                        // false and this block leaves composition, and it restarts when timeFormat
                        // changes.
                        while (true) {
                            now.longValue = System.currentTimeMillis()
                            delay(1_000)
                        }
                    }
                    // Any format value other than "24 hours" gives 12-hour time with an AM/PM
                    // marker.
                    val pattern = if (timeFormat == "24 hours") "HH:mm" else "hh:mm a"
                    // The formatter is rebuilt only when the pattern changes, not on every
                    // one-second tick.
                    val formatter = remember(pattern) { SimpleDateFormat(pattern, Locale.getDefault()) }
                    Text(
                        formatter.format(Date(now.longValue)),
                        color = Color.White,
                        fontSize = (titleFontSize.value * 0.8f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
            // In compact mode the status area sits between the header and the tiles and spans the
            // full width.
            if (compactHeader) {
                if (statusContent != null) statusContent.invoke(Modifier.fillMaxWidth())
                else HomeStatusBar(homeSources, homeRelease, onHomeUpdate, Modifier.fillMaxWidth())
            }
            // weight(1f) gives the tiles all the height left after the header, status line, action
            // row and notice.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(gap)
            ) {
                if (!hideLive) {
                    // Live gets a 1.35 weight against 1 for each other tile. With all three shown,
                    // it takes 1.35/3.35, about 40%, of the width left after the gaps.
                    GoldenTile(
                        "Live",
                        "Watch live channels",
                        Icons.Default.Tv,
                        userScale,
                        Modifier.weight(1.35f).fillMaxHeight().focusRequester(liveHomeFocus)
                    ) { onOpenPage("Live TV") }
                }
                if (!hideMovies) {
                    GoldenTile(
                        "Movies",
                        "Browse all movies",
                        Icons.Default.Movie,
                        userScale,
                        Modifier.weight(1f).fillMaxHeight()
                    ) { onOpenPage("Movies") }
                } else if (!hideLive) {
                    // When Movies is hidden but Live is shown, this spacer holds the Movies slot,
                    // so Live keeps its 1.35 share instead of stretching. If Live is also hidden,
                    // no spacer is added and Series fills the row.
                    Spacer(Modifier.weight(1f))
                }
                if (!hideSeries) {
                    GoldenTile(
                        "Series",
                        "Browse all series",
                        Icons.Default.VideoLibrary,
                        userScale,
                        Modifier.weight(1f).fillMaxHeight()
                    ) { onOpenPage("Series") }
                } else if (!hideLive) {
                    // Holds the Series slot in the same way, so Live and Movies with Series hidden
                    // still split the row 1.35 : 1 : 1 with one empty slot.
                    Spacer(Modifier.weight(1f))
                }
                // Applies only when all three sections are hidden, which leaves the row otherwise
                // empty.
                if (hideLive && hideMovies && hideSeries) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(tr("Enable a section in Settings to show it here"), color = Gold)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(actionRowHeight),
                horizontalArrangement = Arrangement.spacedBy(gap)
            ) {
                // The action row always shows these four tiles, each with an empty subtitle and an
                // equal share of the width.
                for ((label, icon) in listOf(
                    "Playlist" to Icons.Default.PlaylistAdd,
                    "Catch Up" to Icons.Default.History,
                    "Favorite" to Icons.Default.FavoriteBorder,
                    "Exit" to Icons.Default.ExitToApp
                )) {
                    GoldenTile(label, "", icon, userScale, Modifier.weight(1f).fillMaxHeight()) {
                        // Passes the label through openPageFor, so "Favorite" opens the
                        // "Favorites" page and the other labels are used unchanged.
                        openPageFor(onOpenPage, label)
                    }
                }
            }
            // While reloading, the progress text is shown in place of any notice. After that, a
            // non-blank notice stays on screen until the caller clears it.
            if (reloading || reloadNotice.isNotBlank()) {
                // The font is 11 sp times the user scale, clamped to 9..14. For example, a scale
                // of 1.5 gives 16.5, which is capped at 14 sp.
                Text(
                    if (reloading) "Refreshing playlist in background\u2026" else reloadNotice,
                    color = Gold,
                    fontSize = (userScale * 11f).coerceIn(9f, 14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Only "Favorite" is renamed. Every other label, such as "Catch Up" or "Exit", reaches onOpenPage
 * exactly as given.
 */
private fun openPageFor(onOpenPage: (String) -> Unit, page: String) = onOpenPage(if (page == "Favorite") "Favorites" else page)
