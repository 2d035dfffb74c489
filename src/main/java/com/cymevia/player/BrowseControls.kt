/*
 * Compose helpers for the browse screens: two modifiers animate text and the home logo, a live TV
 * toolbar combines a title, sort picker and search controls, and two functions change navigation
 * state. The toolbar keeps only its own open-search flag. The query, sort mode and source
 * selection belong to the caller and change through callbacks. Closing search clears the query and
 * resets the source filter through those callbacks. openGlobalSearch and openManagement write into
 * MutableState objects that the caller owns.
 */
package com.cymevia.player

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Looping marquee so long names scroll into view.
fun Modifier.scrollingName(): Modifier = this.clipToBounds().basicMarquee(
    iterations = Int.MAX_VALUE,
    animationMode = MarqueeAnimationMode.Immediately,
    repeatDelayMillis = 800,
    initialDelayMillis = 600
)

// Home hero logo — constant gentle pulse (~4.5%) to draw the eye.
fun Modifier.homeLogoMotion(): Modifier = composed {
    // composed gives each element that uses this modifier its own remembered transition, so
    // separate logos pulse independently.
    val t = rememberInfiniteTransition(label = "homeLogo")
    // s runs from 1 to 1.045 over 2200 ms and then reverses, so one full grow-and-shrink cycle
    // takes 4400 ms.
    val s by t.animateFloat(
        initialValue = 1f, targetValue = 1.045f,
        animationSpec = infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "logoPulse")
    // s is read inside the layer block and scaling happens at draw time. The layout size stays
    // fixed, so neighbouring items do not shift during the pulse.
    graphicsLayer { scaleX = s; scaleY = s }
}

// Toolbar for live TV: a "Live TV" title with the search + sort controls beside it.
@Composable
fun LiveBrowseToolbar(
    query: String, onQuery: (String) -> Unit,
    sortMode: String, onSortChange: (String) -> Unit,
    onSearchAll: () -> Unit,
    sources: List<SearchSource> = emptyList(),
    selected: Collection<String>? = null, onSources: (List<String>?) -> Unit = {},
) {
    // rememberSaveable keeps the open flag across configuration changes, while the query text
    // itself lives with the caller.
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    // One remembered requester is attached to the search field and also used by the effect below,
    // so both refer to the same node.
    val focusRequester = remember { FocusRequester() }
    Column(Modifier.fillMaxWidth().testTag("live_toolbar")) {
        // Title + controls on one row.
        Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // weight(1f) takes the leftover width, which pushes the picker and both buttons to the
            // row's end.
            Text(tr("Live TV"), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp,
                modifier = Modifier.weight(1f))
            MediaSortPicker(sortMode, onSortChange)
            // Closing search also clears the query and resets sources to null. Without this, a
            // non-blank query would keep the field visible under the condition below.
            BrowseSearchButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) { onQuery(""); onSources(null) } })
            BrowseSearchButton(searchAll = true, onClick = onSearchAll)
        }
        // The field stays visible whenever a query is active, even if the open flag is false, so
        // an applied filter can still be seen and edited.
        if (searchOpen || query.isNotBlank()) {
            // The source picker appears only when sources are supplied. Its selection is passed
            // straight through, and null is passed unchanged.
            if (sources.isNotEmpty()) CatalogSourcePicker(sources, selected, onSources)
            OutlinedTextField(value = query, onValueChange = onQuery, singleLine = true,
                placeholder = { Text(tr("Search")) },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("live_search_field"))
            // The effect is keyed on searchOpen, so it runs again on each toggle but only requests
            // focus when opening. If the field is shown only because a query exists, nothing is
            // focused.
            LaunchedEffect(searchOpen) { if (searchOpen) focusRequester.requestFocus() }
        }
    }
}

// Magnifier shown in the browse toolbar; focusable (gold fill + white ring). When
// [searchAll] is true it shows the search-all icon and label.
@Composable
fun BrowseSearchButton(searchAll: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Driven by onFocusChanged, this flag decides the fill, border and icon tint below.
    var focused by remember { mutableStateOf(false) }
    val gold = Color(0xFFFFC34D)
    // Focused: gold fill, 3 dp white border and black icon. Unfocused: transparent fill, 1 dp gold
    // border at half alpha and gold icon.
    Surface(
        onClick = onClick,
        modifier = modifier.size(36.dp).onFocusChanged { focused = it.hasFocus }
            .testTag(if (searchAll) "browse_search_all" else "browse_search"),
        shape = RoundedCornerShape(7.dp),
        color = if (focused) gold else Color.Transparent,
        border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else gold.copy(alpha = 0.5f))
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Focus-inverted gold tint.
            val tint = if (focused) Color.Black else gold
            Icon(
                imageVector = if (searchAll) Icons.Filled.ManageSearch else Icons.Filled.Search,
                contentDescription = if (searchAll) "Search all playlists" else tr("Search"),
                tint = tint,
                modifier = Modifier.size(21.dp),
            )
        }
    }
}

// Opens the search across every loaded source and remembers the page to return to.
fun openGlobalSearch(page: MutableState<String>, origin: MutableState<String>) {
    // origin changes only when leaving a non-search page, so repeat calls keep the real return
    // page. From "Live", origin becomes "Live"; calling again leaves it as "Live".
    if (page.value != "Search") origin.value = page.value
    page.value = "Search"
}

// Opens the manage options (favorite, hide, lock, move) for one item or group.
fun openManagement(manageTarget: MutableState<ManageTarget?>, target: ManageTarget) {
    // Overwrites any earlier target. The parameter cannot be null, so this function never clears
    // the selection.
    manageTarget.value = target
}
