/*
 * Robolectric unit tests that pin down the Movies, Series and Favorites rules by calling the
 * package's functions with hand-built Channel and HistoryEntry values and checking exact results.
 * Two helpers build movies and series episodes with fixed hosts and source ids, so keys stay
 * predictable. The tests that touch preferences go through UnlockedApp.prefs. They first store a
 * "recovery_ui_generation" value, then pass a matching and a non-matching generation to show that
 * only the matching one writes state.
 */
package com.cymevia.player

import androidx.compose.runtime.mutableStateOf
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the Movies, Series and Favorites jobs: keys, migrations, progress, history, details. */
@RunWith(RobolectricTestRunner::class)
class VodRulesTest {
    private fun movie(url: String, source: String = "a", name: String = "Film", group: String = "G") =
        Channel(name, url, group, sourceId = source, contentKind = "Movies")

    private fun episode(id: Int, season: Int, number: Int) = Channel(
        "S$season E$number", "http://h/series/u/p/$id.mp4", "", sourceId = "a", contentKind = "Series",
        parentSeriesUrl = "http://h/series/u/p/9", seasonNumber = season, episodeNumber = number, seriesTitle = "Show",
    )

    @Test
    fun mediaKeysFollowTheStreamPathAcrossHostsAndKeepSourcesApart() {
        // The route key drops scheme, host and port and keeps path and query, so a movie moved to
        // another host keeps its key; text that is not a URL is trimmed and gets the legacy:
        // prefix.
        assertEquals("stream-v2:/movie/u/p/1.mp4?t=1", mediaRouteKey("http://h:8080/movie/u/p/1.mp4?t=1"))
        assertEquals("legacy:not a url", mediaRouteKey(" not a url "))
        val saved = mapOf(mediaItemKey(movie("http://old-host/movie/u/p/1.mp4")) to 42_000L)
        assertEquals(42_000L, savedPosition(movie("https://new-host:8443/movie/u/p/1.mp4"), saved))
        // The source id is part of the item key, so the same path under source b finds no position
        // and yields 0.
        assertEquals(0L, savedPosition(movie("http://old-host/movie/u/p/1.mp4", source = "b"), saved))
    }

    @Test
    fun legacyPositionsAndFavoritesMoveToMediaKeysOnlyWhenOneItemMatches() {
        val one = movie("http://h/movie/u/p/1.mp4")
        val scoped = mediaItemKey(one)
        // With one catalog item matching the raw URL, its position moves to the source-scoped key
        // and the raw key is dropped.
        assertEquals(mapOf(scoped to 5_000L), migrateWatchKeys(mapOf(one.url to 5_000L), listOf(one)))
        // An existing source-scoped position wins over the legacy one, which goes.
        assertEquals(mapOf(scoped to 9_000L), migrateWatchKeys(mapOf(one.url to 5_000L, scoped to 9_000L), listOf(one)))
        // The same stream in two sources is ambiguous: the legacy key stays.
        val twice = listOf(one, movie(one.url, source = "b"))
        assertEquals(mapOf(one.url to 5_000L), migrateWatchKeys(mapOf(one.url to 5_000L), twice))
        assertEquals(setOf(scoped), migrateScopedFavorites(setOf(one.url), listOf(one)))
        assertEquals(setOf(scoped), migrateScopedFavorites(setOf(mediaRouteKey(one.url)), listOf(one)))
        assertEquals(setOf(one.url), migrateScopedFavorites(setOf(one.url), twice))
    }

    @Test
    fun watchedFractionsHideTheFirstSecondsAndTheLastFivePercent() {
        val item = movie("http://h/movie/u/p/1.mp4")
        fun progress(position: Long, duration: Long) =
            vodProgress(item, mapOf(mediaItemKey(item) to position), mapOf(mediaItemKey(item) to duration))
        // 2_999 ms falls in the hidden opening seconds, and 57_000 of 60_000 is exactly 0.95,
        // inside the hidden last five percent; both read as 0, as does a zero duration.
        assertEquals(0f, progress(2_999, 60_000))
        assertEquals(0.5f, progress(30_000, 60_000))
        assertEquals(0f, progress(57_000, 60_000))
        assertEquals(0f, progress(30_000, 0))
        assertEquals(0.5f, WatchedMark("k", "a", "", 30_000, 60_000, false).fraction)
        assertEquals(0f, WatchedMark("k", "a", "", 57_000, 60_000, false).fraction)
    }

    @Test
    fun watchedMarksCompleteAtNinetyFivePercentStayCompletedAndIgnoreLive() {
        val item = movie("http://h/movie/u/p/1.mp4")
        val key = mediaItemKey(item)
        // 56_999 of 60_000 stays below the 95 percent mark; 57_000 reaches it.
        assertFalse(updateWatchedMark(emptyMap(), item, 56_999, 60_000).getValue(key).completed)
        val done = updateWatchedMark(emptyMap(), item, 57_000, 60_000)
        assertTrue(done.getValue(key).completed)
        val replayed = updateWatchedMark(done, item, 1_000, 60_000).getValue(key)
        assertTrue(replayed.completed)
        assertEquals(2L, replayed.sequence)
        // An update that changes nothing, and any update for a live channel, returns the very same
        // map, which assertSame checks by identity.
        assertSame(done, updateWatchedMark(done, item, 57_000, 60_000))
        val live = Channel("News", "http://h/live/u/p/3.ts", "N", sourceId = "a")
        assertSame(done, updateWatchedMark(done, live, 10_000, 60_000))
        assertEquals(done, loadWatchedMarks(encodeWatchedMarks(done)))
        assertEquals(emptyMap<String, WatchedMark>(), loadWatchedMarks("{broken"))
    }

    @Test
    fun aSeriesCardAnswersWithItsLatestEpisodeWithoutItsCheckMark() {
        val first = episode(1, 1, 1)
        val second = episode(2, 1, 2)
        var marks = updateWatchedMark(emptyMap(), first, 60_000, 60_000)
        marks = updateWatchedMark(marks, second, 30_000, 60_000)
        val parent = Channel("Show", "http://h/series/u/p/9", "", sourceId = "a", contentKind = "Series", seriesId = "9")
        val index = WatchIndex(marks)
        // The parent card takes the status of its most recently updated episode, the second one at
        // half watched, so completed is false even though the first episode was finished.
        assertEquals(WatchStatus(seen = true, completed = false, fraction = 0.5f), index.status(parent))
        assertTrue(index.status(first, aggregateSeries = false).completed)
        assertFalse(index.status(movie("http://h/movie/u/p/5.mp4")).seen)
        // Migrated marks come from saved positions and sort below every mark made by playing.
        val migrated = migrateWatchedMarks(emptyMap(), listOf(first), mapOf(mediaItemKey(first) to 20_000L), mapOf(mediaItemKey(first) to 60_000L), emptyList())
        assertTrue(migrated.getValue(mediaItemKey(first)).sequence < 0)
    }

    @Test
    fun clearingOneSectionKeepsTheOthersAndRowsOfUnknownKind() {
        val catalog = listOf(Channel("Show", "http://h/play/7", "", sourceId = "a", contentKind = "Series", seriesId = "7"))
        val history = listOf(
            HistoryEntry("a", "http://h/movie/u/p/1.mp4", contentKind = "Movies"),
            HistoryEntry("a", "http://h/series/u/p/11.mp4", parentUrl = "http://h/series/u/p/9"),
            HistoryEntry("a", "http://h/live/u/p/3.ts", contentKind = "Live"),
            HistoryEntry(null, "http://h/movie/u/p/2.mp4"),
            HistoryEntry("a", "http://h/play/7"),
            HistoryEntry(null, "http://h/stream/5"),
        )
        // Movies removes the movie row and the sourceless movie path (0, 3); Series removes the
        // episode with a parent URL and the row whose URL matches a series in the catalog (1, 4);
        // Live removes only 2; the unknown /stream/5 row survives every section.
        assertEquals(listOf(1, 2, 4, 5).map(history::get), clearSectionHistory(history, catalog, "Movies"))
        assertEquals(listOf(0, 2, 3, 5).map(history::get), clearSectionHistory(history, catalog, "Series"))
        assertEquals(history - history[2], clearSectionHistory(history, catalog, "Live"))
        assertThrows(IllegalArgumentException::class.java) { clearSectionHistory(history, catalog, "Favorites") }
        val prefs = UnlockedApp.prefs
        prefs.edit().putLong("recovery_ui_generation", 2).commit()
        val state = mutableStateOf(history)
        // Generation 1 does not match the stored 2, so nothing is removed and the state keeps the
        // same list; generation 2 removes two rows and writes the remaining four under
        // history_sources_v2.
        assertEquals(0, clearHistorySection(state, mutableStateOf(catalog), prefs, 1, "Movies"))
        assertSame(history, state.value)
        assertEquals(2, clearHistorySection(state, mutableStateOf(catalog), prefs, 2, "Movies"))
        assertEquals(4, loadSourceHistory(prefs.getString("history_sources_v2", null), "").size)
    }

    @Test
    fun favoritesMatchEveryStoredFormAndToggleToOneSourceKey() {
        val item = movie("http://h/movie/u/p/1.mp4")
        assertTrue(isSavedFavorite(item, setOf(item.url)))
        assertTrue(isSavedFavorite(item, setOf("stream-v2:/movie/u/p/1.mp4")))
        assertFalse(isSavedFavorite(item, setOf(mediaItemKey(movie(item.url, source = "b")))))
        val other = "media-v3:b|stream-v2:/movie/u/p/1.mp4"
        // Turning a favorite off removes every stored form of this item, including the raw URL and
        // the same path on another host, yet keeps source b's scoped key.
        assertEquals(setOf(other), toggleSavedFavorite(item, setOf(item.url, "http://other/movie/u/p/1.mp4", other)))
        assertEquals(setOf(other, mediaItemKey(item)), toggleSavedFavorite(item, setOf(other)))
        val prefs = UnlockedApp.prefs
        prefs.edit().putLong("recovery_ui_generation", 3).commit()
        val favorites = mutableStateOf(emptySet<String>())
        // Generation 0 does not match the stored 3, so neither the state nor the favorites
        // preference changes.
        toggleFavorite(prefs, 0, favorites, item)
        assertTrue(favorites.value.isEmpty() && !prefs.contains("favorites"))
        toggleFavorite(prefs, 3, favorites, item)
        assertEquals(setOf(mediaItemKey(item)), prefs.getStringSet("favorites", null))
    }

    @Test
    fun providerDetailsAreReadFromInfoAndMovieData() {
        val json = """{"info":{"o_name":"Original","plot":"P","genre":"Drama","releasedate":"2019-09-06","rating":"",
            "rating_5based":3.4,"duration_secs":5400,"backdrop_path":["not a url","http://h/b.png"],"cover_big":"http://h/p.png",
            "youtube_trailer":"Xk3vQ9pL2aZ","director":"null","cast":"C","seasons":[1]},"movie_data":{"name":"Title","stream_id":1}}"""
        val data = parseMediaMetadata(StringReader(json))
        // The title comes from movie_data and the year from releasedate. A 5-scale rating of 3.4
        // becomes "6.8", and 5400 seconds becomes "90 min". The first backdrop that is a URL wins,
        // a director of "null" gives an empty string, and the YouTube id becomes a watch link.
        assertEquals(MediaMetadata("Title", "P", "Drama", "2019", "", "C", "6.8", "90 min", "http://h/p.png", "http://h/b.png",
            "https://www.youtube.com/watch?v=Xk3vQ9pL2aZ"), data)
        // A duration string is kept as given in preference to duration_secs.
        assertEquals("01:30:00", parseMediaMetadata(StringReader("""{"info":{"duration":"01:30:00","duration_secs":1}}""")).duration)
        assertEquals("", parseMediaMetadata(StringReader("""{"info":{"trailer_url":"javascript:alert(1)","cover":"ftp://h/c"}}""")).trailer)
        val error = assertThrows(PlaylistReadException::class.java) { parseMediaMetadata(StringReader("[]")) }
        assertEquals("Provider returned invalid details", error.message)
    }

    @Test
    fun sortModesOrderByNameDateAndRatingAndSourceOrderKeepsTheList() {
        val items = listOf(
            Channel("beta", "u1", "G", added = "100", rating = 5.0),
            Channel("Alpha", "u2", "G", added = "", rating = null),
            Channel("gamma", "u3", "G", added = "200", rating = 7.0),
        )
        // Name order ignores case; date and rating put the highest first and the item with empty
        // added and null rating last; source order returns the same list instance.
        assertEquals(listOf("Alpha", "beta", "gamma"), sortedMedia(items, "Order by name").map { it.name })
        assertEquals(listOf("gamma", "beta", "Alpha"), sortedMedia(items, "Order by date added").map { it.name })
        assertEquals(listOf("gamma", "beta", "Alpha"), sortedMedia(items, "Order by rating").map { it.name })
        assertSame(items, sortedMedia(items, "Source order"))
        assertEquals("Source order", mediaSortModes.first())
    }

    @Test
    fun moviePartsResumeAndHistoryKeepOneEntryPerCollectionOrSeries() {
        // Part numbers come from a Part suffix, a Roman numeral or a number after a bracketed
        // year, which is removed from the title.
        assertEquals(MoviePartInfo("Iron Valley", 2), moviePartInfo(movie("u", name = "Iron Valley Part 2")))
        assertEquals(MoviePartInfo("Rocky", 3), moviePartInfo(movie("u", name = "Rocky III")))
        assertEquals(MoviePartInfo("Title", 2), moviePartInfo(movie("u", name = "Title (2001) 2")))
        val one = movie("http://h/movie/u/p/1.mp4", name = "Iron Valley Part 1")
        val two = movie("http://h/movie/u/p/2.mp4", name = "Iron Valley Part 2")
        val elsewhere = movie("http://h/movie/u/p/3.mp4", source = "b", name = "Iron Valley Part 3")
        // Only parts from the same source count, sorted by part number; a lone local part gives an
        // empty list.
        assertEquals(listOf(one, two), localMovieParts(two, listOf(two, elsewhere, one)))
        assertTrue(localMovieParts(one, listOf(one, elsewhere)).isEmpty())

        var history = recordSourceHistory(emptyList(), one, listOf(one, two))
        history = recordSourceHistory(history, two, listOf(one, two))
        // Playing part 2 replaces part 1's entry, and a later episode replaces the earlier episode
        // of the same series, newest first.
        assertEquals(listOf(two.url), history.map { it.url })
        history = recordSourceHistory(recordSourceHistory(history, episode(1, 1, 1)), episode(2, 1, 2))
        assertEquals(listOf("http://h/series/u/p/2.mp4", two.url), history.map { it.url })
        // With equal positions on both episodes, the one named in history, episode 2, is the
        // resume target. With no saved positions and an episode list that lacks the one in
        // history, the result is null.
        assertEquals(episode(2, 1, 2), resumeSeriesEpisode(episode(0, 0, 0), listOf(episode(1, 1, 1), episode(2, 1, 2)),
            mapOf(mediaItemKey(episode(1, 1, 1)) to 1L, mediaItemKey(episode(2, 1, 2)) to 1L), history))
        assertNull(resumeSeriesEpisode(episode(0, 0, 0), listOf(episode(1, 1, 1)), emptyMap(), history))
        // With no v2 text, the legacy newline list is read, skipping blank lines and keeping only
        // the first of duplicate URLs.
        assertEquals(listOf("http://a", "http://b"), loadSourceHistory(null, "http://a\n\nhttp://b\nhttp://a").map { it.url })
    }
}
