/*
 * Draws one season button in a lazy list. The index picks a season number, and its episode count
 * comes from the seasons map. A click writes that number into the shared selectedSeason state.
 * That state then marks this button with a "› " prefix and primary styling.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// One season button in the season list; the first season takes the initial focus.
class SeasonItem(
    private val items: List<Int>,
    private val seasons: Map<Int, List<Channel>>,
    private val seasonFocus: FocusRequester,
    private val selectedSeason: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val season = items[i]
        // For example, with season 2 selected and 10 episodes, the label reads "› Season 2" over
        // "10 episodes", using the translated words.
        val selected = season == selectedSeason.intValue
        // Every season in items must be a key in seasons, or the !! throws a NullPointerException.
        val episodes = seasons[season]!!
        // Only the button for the first key of seasons gets seasonFocus, so a request on it lands
        // on that button. With keys 1, 2 and 3, season 1 receives it.
        DetailButton(
            label = "${if (selected) "› " else ""}${tr("Season")} $season\n${episodes.size} ${tr("episodes")}",
            primary = selected,
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .then(
                    if (season == seasons.keys.firstOrNull()) Modifier.focusRequester(seasonFocus)
                    else Modifier,
                )
                .testTag("season_$season"),
            onClick = remember(selectedSeason, season) {
                { selectedSeason.intValue = season }
            },
        )
    }
}
