/*
 * Checks the rules beneath the playlist jobs by calling the parsing and network functions
 * directly. It covers M3U entry and catch-up attribute parsing, cache entries read back as
 * written, episode JSON and the bounded JSON reader's limits, redirect resolution, URL
 * normalization and how a source's mode picks its loader. Most tests feed inline text; the ones
 * that reach the provider start StubServers first. Failures are matched by their exact
 * PlaylistReadException message through fails.
 */
package com.cymevia.player

import java.io.StringReader
import java.io.StringWriter
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the playlist jobs rest on: M3U and catch-up attributes, Xtream JSON limits, redirects, modes. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRulesTest {
    /**
     * Episode URLs built in the episodes test start with this host and the u/p path.
     */
    private val account = XtreamAccount("http://provider.test", "u", "p")

    /**
     * Passes only if the block throws PlaylistReadException with exactly this message; any other
     * exception type fails the test.
     */
    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(PlaylistReadException::class.java) { block() }.message)

    @Test
    fun extinfAttributesBecomeChannelFieldsAndDirectivesAreSkipped() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-id="kids.one" tvg-name="Children's TV" tvg-logo="http://img/1.png" tvg-chno="7" group-title="Kids' Corner" rating="7.5" added="1700000000" stream-id="42",Children's TV, East
            #EXTVLCOPT:http-user-agent=Box
            #KODIPROP:inputstream=adaptive

            http://h/live/u/p/42.ts
            #EXTINF:-1 tvg-name='Name, with comma' group-title='Grouped, too',
            #EXTGRP:Ignored while group-title is set
            http://h/2.ts
            #EXTINF:-1,From EXTGRP
            #EXTGRP:Shelf
            http://h/3.ts
            #EXTINF:-1,Not a stream
            readme.txt
        """.trimIndent()
        var checks = 0
        val parsed = parseM3uLines(text.lineSequence(), "s1", "Source", { checks++ }, requireMinimumStream = true)
        assertEquals(3, checks)
        // The name is the text after the attribute list's comma, inner comma kept. rating, added,
        // tvg-chno, tvg-id and stream-id fill their fields, and the option lines and blank line
        // before the URL are skipped.
        assertEquals(
            Channel("Children's TV, East", "http://h/live/u/p/42.ts", "Kids' Corner", "http://img/1.png", 7.5, "1700000000", 7,
                "s1", "Source", streamId = "42", epgId = "kids.one"),
            parsed[0],
        )
        // Single-quoted values may hold commas; with nothing after the comma the name comes from
        // tvg-name. group-title wins over EXTGRP, which is used only when group-title is absent.
        assertEquals(listOf("Name, with comma" to "Grouped, too", "From EXTGRP" to "Shelf"), parsed.drop(1).map { it.name to it.group })
        assertEquals("readme.txt", parseM3u(text).last().url)
    }

    @Test
    fun xtreamCacheEntriesReadBackAsWritten() {
        val live = Channel("Arena \"Live\"", "http://h/live/u/p/201.ts", "Kids' Sports", "http://h/i.png", 8.0, "1704240000", 4,
            "s1", "Source", CatchupInfo("xtream", days = 2), "201", "arena", "Live", providerGroupOrder = 1)
        val series = Channel("Northern Lights", "http://h/series/u/p/5001", "Drama", contentKind = "Series", seriesId = "5001",
            sourceId = "s1", sourceName = "Source", providerGroupOrder = 0)
        // The header line is written before the entries, as writeXtreamEntry's output would be
        // read by the app; both channels must read back equal field for field, quoted name
        // included.
        val cache = StringWriter().apply { write("#EXTM3U world4k-api=\"1\"\n"); writeXtreamEntry(this, live); writeXtreamEntry(this, series) }
        val parsed = parseM3uLines(cache.toString().lineSequence(), "s1", "Source", {})
        assertEquals(listOf(live, series), parsed)
        // A /movie/ URL counts as a movie even with no other fields set.
        assertTrue(isSeries(parsed[1]) && !isMovie(parsed[1]) && isMovie(Channel("M", "http://h/movie/u/p/1.mp4", "")))
    }

    @Test
    fun catchUpAttributesInheritFromTheHeaderUnlessSwitchedOff() {
        // Catch-up attributes on the #EXTM3U header apply to every entry; an entry's catchup-days
        // overrides the days, and catchup="none" removes catch-up entirely.
        val parsed = parseM3u("""
            #EXTM3U catchup="default" catchup-source="http://arc/{utc}-{duration}.ts" catchup-days="5"
            #EXTINF:-1,Inherits
            http://h/1.ts
            #EXTINF:-1 catchup-days="2",Fewer days
            http://h/2.ts
            #EXTINF:-1 catchup="none",Off
            http://h/3.ts
        """.trimIndent())
        val template = "http://arc/{utc}-{duration}.ts"
        assertEquals(listOf(CatchupInfo("default", template, 5), CatchupInfo("default", template, 2), null), parsed.map { it.catchup })
        // tvg-rec and timeshift both map to mode shift with their day counts, and a line with no
        // catch-up attribute yields null.
        assertEquals(CatchupInfo("shift", days = 3), parseCatchupAttributes("#EXTINF:-1 tvg-rec=\"3\""))
        assertEquals(CatchupInfo("shift", days = 4), parseCatchupAttributes("#EXTINF:-1 timeshift='4'"))
        assertEquals(CatchupInfo("xc", days = 7), parseCatchupAttributes("#EXTINF:-1 catchup=\"xc\" catchup-days=\"7\""))
        assertNull(parseCatchupAttributes("#EXTINF:-1 tvg-id=\"x\""))
    }

    @Test
    fun xtreamEpisodesKeepSeasonsAndRejectBadIdsAndMalformedJson() {
        val parent = Channel("Show", "http://provider.test/series/u/p/9", "Drama", seriesId = "9")
        // Season "2" comes first in the JSON but the episodes come out ordered by season. The
        // unsafe extension mkv;x is replaced by .mp4 in the URL.
        val episodes = parseXtreamEpisodes(StringReader("""{"episodes":{"2":[{"id":"71","title":"B","container_extension":"mkv;x"}],
            "1":[{"id":"70","episode_num":"3","season":"1","info":{"plot":"P","duration":"00:45:00"}}]}}"""), account, parent)
        // With no title, the name uses the parent's name; E03 comes from episode_num, and the
        // entry without one is numbered E01.
        assertEquals(listOf("S01 E03 · Show", "S02 E01 · B"), episodes.map { it.name })
        assertEquals("http://provider.test/series/u/p/71.mp4", episodes[1].url)
        assertEquals(Triple("P", "00:45:00", parent.url), episodes[0].let { Triple(it.overview, it.durationText, it.parentSeriesUrl) })
        // An id with slashes is rejected, and an episodes array instead of an object means no
        // season list.
        fails("Provider episode ID is unavailable") { parseXtreamEpisodes(StringReader("""{"episodes":{"1":[{"id":"1/../x"}]}}"""), account, parent) }
        fails("Provider returned no season list") { parseXtreamEpisodes(StringReader("""{"episodes":[]}"""), account, parent) }
        // 65 opening brackets exceed the nesting limit; a string of 131,072 characters exceeds the
        // field limit; with a limit of 4, the 7 characters of [1,2,3] exceed the response limit.
        fails("Provider API nesting exceeds the safe limit") { XtreamBoundedReader(StringReader("[".repeat(65))).readText() }
        fails("Provider API field exceeds the safe size limit") { XtreamBoundedReader(StringReader("\"" + "a".repeat(131_072) + "\"")).readText() }
        fails("Provider API response exceeds the safe size limit") { XtreamBoundedReader(StringReader("[1,2,3]"), 4).readText() }
    }

    @Test
    fun providerDetailsForUnknownOrInvalidIdsGiveTheCodesResults() {
        // Starts the HTTP servers the provider URLs point to.
        StubServers.start()
        val context = UnlockedApp.context
        val movie = Channel("M", "${StubServers.PROVIDER}/movie/demo/demo-pass/99.mp4", "Action")
        // Movie id 99 gets a response the repository rejects as invalid, while the non-numeric id
        // x9 yields empty details without an error.
        fails("Provider returned invalid details") { MovieDetailsRepository(context).load(movie) }
        assertEquals(MediaDetailsData(), MovieDetailsRepository(context).load(movie.copy(url = movie.url.replace("99", "x9"))))
        val series = Channel("S", "${StubServers.PROVIDER}/series/demo/demo-pass/77", "Drama", seriesId = "77")
        // Series 77 on the provider has no season list, and the error surfaces through the
        // repository.
        fails("Provider returned no season list") { XtreamEpisodeRepository(context).load(series) }
    }

    @Test
    fun redirectsAreFollowedWithinTheirLimits() {
        StubServers.start()
        // The portal path redirects once to the playlist, whose body starts with #EXTM3U; the
        // report then records hop 1 with HTTP 200.
        openPlaylistResponse("${StubServers.PROVIDER}/portal/get.php?username=demo&password=demo-pass&type=m3u").use {
            assertTrue(it.body!!.string().startsWith("#EXTM3U"))
        }
        assertTrue(PlaylistConnectionDiagnostics.lastReport.contains("hop 1: HTTP 200"))
        // The loop path redirects back to itself and is stopped with a loop error.
        fails("Source redirect loop detected") { openPlaylistResponse("${StubServers.PROVIDER}/loop/a.m3u") }
        // Moving from HTTPS to HTTP and redirecting to a non-HTTP scheme are both refused; a
        // relative path resolves against the current host.
        fails("Source redirects HTTPS to insecure HTTP; use the provider's correct URL") { resolvePlaylistRedirect(URL("https://a.test/x"), "http://b.test/y") }
        fails("Source returned an unsupported redirect") { resolvePlaylistRedirect(URL("http://a.test/x"), "ftp://b.test/y") }
        assertEquals(URL("http://a.test/z.m3u"), resolvePlaylistRedirect(URL("http://a.test/x/y.m3u"), "/z.m3u"))
        // Normalizing trims the surrounding whitespace and quotes and turns &amp; back into &.
        assertEquals("http://h/get.php?username=a&password=b", normalizePlaylistUrl(" \"http://h/get.php?username=a&amp;password=b\"\n"))
    }

    @Test
    fun sourceModesDecideHowASourceLoads() = runBlocking {
        // A stored row with no mode field loads as M3U URL.
        val saved = loadSavedSources("""[{"name":"Old","url":"http://h/list.m3u"}]""").single()
        assertEquals("M3U URL", saved.mode)
        val text = "#EXTM3U\n#EXTINF:-1,Local\nhttp://h/1.ts\n"
        val local = SavedSource("Mine", "Local M3U File", "", localText = text)
        // In the local file mode the entries come from localText, so nothing is fetched even with
        // refresh set.
        assertEquals(listOf("Local"), MultiPlaylistRepository(UnlockedApp.context).load(listOf(local), refresh = true).entries.map { it.name })
        // Under any other mode the same source is fetched from its (empty) URL and fails.
        fails("Mine: Enter a valid HTTP or HTTPS source URL") {
            // The loader prefixes the error with the source's name.
            runBlocking { MultiPlaylistRepository(UnlockedApp.context).load(listOf(local.copy(mode = "M3U")), refresh = true) }
        }
    }
}
