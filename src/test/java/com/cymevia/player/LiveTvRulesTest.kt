/*
 * Checks the rules beneath the Live TV and Catch Up pages by calling their functions directly
 * instead of through the screen. Zap passes zapLiveChannel every state it needs, but keeps as
 * fields only the ones the tests read back, so each step can be checked on selection, last
 * channel, history, prefs and the PIN prompt. CatchUpRepository gets a lambda that answers
 * according to the request URL and a fixed clock. QualityAutoPolicy is driven by explicit
 * millisecond timestamps. Zap moves nothing until UnlockedApp.activate has run for this launch.
 */
package com.cymevia.player

import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.TimeZone
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Live TV and Catch Up jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LiveTvRulesTest {
    private val base = "http://tv.test/live/u/p"
    /**
     * Taken when the test object is built, which is before any test calls activate.
     */
    private val launchedAt = System.currentTimeMillis() // this launch, before the status check
    /**
     * 103 alone sits in the Kids group; the group-lock test relies on this.
     */
    private val order = listOf(101, 102, 103).map { Channel("Ch $it", "$base/$it.ts", if (it == 103) "Kids" else "News") }

    private inner class Zap(selected: Channel?) {
        val prefs = UnlockedApp.prefs
        val store = ContentControlStore(prefs)
        val selected = mutableStateOf(selected)
        val kind = mutableStateOf("Movies")
        val last = mutableStateOf<Channel?>(null)
        val history = mutableStateOf(emptyList<HistoryEntry>())
        val pinAction = mutableStateOf<(() -> Unit)?>(null)
        val pinPrompt = mutableStateOf(false)
        val fullScreen = mutableStateOf(false)

        /**
         * Every call makes new states for the arguments that Zap does not keep, so only the field
         * states carry over from one step to the next.
         */
        fun step(step: Int) = zapLiveChannel(
            order, kind, selected, UnlockedApp.context, launchedAt, mutableStateOf("Live TV"), MainScope(), mutableStateOf(null),
            mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(""), mutableStateOf(false),
            XtreamEpisodeRepository(UnlockedApp.context), prefs, mutableStateOf(null), mutableStateOf(order), mutableStateOf(emptyList()),
            last, mutableStateOf("All"), mutableStateOf("Auto (Media3)"), mutableStateOf(""), fullScreen, history, 0L, store,
            pinAction, pinPrompt, step,
        )
    }

    @Test
    fun zapStepsThroughTheOrderWrapsAtBothEndsAndSavesTheSelection() {
        val zap = Zap(order[1])
        zap.step(1)
        assertEquals(order[1], zap.selected.value) // no access for this launch yet: nothing moves
        UnlockedApp.activate()
        // Traced from order[1]: +1 goes to 103, +1 wraps to 101, and -1 wraps back to 103.
        zap.step(1)
        assertEquals(order[2], zap.selected.value)
        zap.step(1)
        assertEquals(order[0], zap.selected.value)
        zap.step(-1)
        assertEquals(order[2], zap.selected.value)
        // Zapping also switches the kind to Live TV, although it started as Movies.
        assertEquals("Live TV", zap.kind.value)
        assertEquals(order[2], zap.last.value)
        assertEquals(order[2].url, zap.prefs.getString("live_last_channel_url", ""))
        // History runs newest first and holds 103 only once, although it was selected twice.
        assertEquals(listOf(order[2].url, order[0].url), zap.history.value.map { it.url })
        assertTrue(zap.prefs.getString("history_sources_v2", "")!!.contains("103.ts"))
        // Outside the order Up starts at the first channel and Down at the last; step 0 stays.
        Zap(Channel("Gone", "$base/9.ts", "News")).apply { step(1); assertEquals(order[0], selected.value) }
        Zap(null).apply { step(-1); assertEquals(order[2], selected.value); step(0); assertEquals(order[2], selected.value) }
    }

    @Test
    fun aLockedChannelOrGroupWaitsForThePinOnlyWhileParentalControlIsOn() {
        UnlockedApp.activate()
        // Locking the Kids group covers 103, the next channel after 102.
        UnlockedApp.prefs.edit().putStringSet("control_locked_v1", setOf("Live|Group|" + Uri.encode("Kids")))
            .putBoolean("parental_enabled_v3", true).commit()
        Zap(order[1]).apply {
            step(1)
            assertTrue(pinPrompt.value)
            assertEquals(order[1], selected.value)
            // While the PIN is pending, nothing is saved yet.
            assertNull(prefs.getString("live_last_channel_url", null))
            pinAction.value!!() // what TvPinDialog runs once the PIN is right
            assertEquals(order[2], selected.value)
            assertEquals(order[2].url, prefs.getString("live_last_channel_url", ""))
        }
        UnlockedApp.prefs.edit().putBoolean("parental_enabled_v3", false).commit()
        Zap(order[1]).apply {
            step(1)
            assertFalse(pinPrompt.value)
            assertEquals(order[2], selected.value)
        }
    }

    @Test
    fun archiveUrlsFollowTheWindowXtreamTimeshiftAndM3uTemplates() {
        val now = 1_700_000_000L
        val account = XtreamAccount("http://tv.test", "u s", "p")
        val xc = Channel("News", "http://tv.test/live/u/p/101.m3u8", "News", catchup = CatchupInfo("xc", days = 2))
        // Minutes round up, the provider's start is used as given, the stream keeps its HLS form.
        assertEquals(
            "http://tv.test/timeshift/u%20s/p/2/2023-11-14:20-15/101.m3u8",
            archivePlaybackUrl(xc, now - 3600, now - 3510, now, account, "2023-11-14 20:15:00"),
        )
        // Without it the start is written in the provider's zone.
        assertEquals(
            "http://tv.test/timeshift/u%20s/p/60/2023-11-14:22-13/101.m3u8",
            archivePlaybackUrl(xc, now - 3600, now, now, account, zone = TimeZone.getTimeZone("Europe/Berlin")),
        )
        assertNull(archivePlaybackUrl(xc, now - 2 * 86_400L - 60, now - 86_400L, now, account)) // older than the archive days
        assertNull(archivePlaybackUrl(xc, now - 60, now + 60, now, account)) // not ended
        assertNull(archivePlaybackUrl(xc, now - 120, now - 60, now, null)) // no account
        // M3U catch-up: attributes give the mode and template; placeholders take the times.
        val line = """#EXTINF:-1 catchup="append" catchup-source="?start={utc}&dur={duration}&d={Y}{m}{d}" catchup-days="3",News"""
        val append = Channel("News", "http://cdn.test/news.m3u8", "News", catchup = parseCatchupAttributes(line))
        assertEquals(CatchupInfo("append", "?start={utc}&dur={duration}&d={Y}{m}{d}", 3), append.catchup)
        // With append, the filled template is added to the stream URL: start is now - 600,
        // duration 600, and the date is 20231114.
        assertEquals("http://cdn.test/news.m3u8?start=${now - 600}&dur=600&d=20231114", archivePlaybackUrl(append, now - 600, now, now))
        val template = append.copy(catchup = CatchupInfo("default", "http://cdn.test/arch/{start}-{end}/{offset}.ts"))
        // {start} and {end} take the absolute times; {offset} is 600, the time from the start
        // until now.
        assertEquals("http://cdn.test/arch/${now - 600}-${now - 300}/600.ts", archivePlaybackUrl(template, now - 600, now - 300, now))
        // An unknown placeholder gives no URL at all.
        assertNull(archivePlaybackUrl(template.copy(catchup = CatchupInfo("default", "http://cdn.test/{unknown}.ts")), now - 600, now, now))
        // Shift mode adds utc for the start and lutc for now, with no template needed.
        assertEquals("http://cdn.test/news.m3u8?utc=${now - 600}&lutc=$now", archivePlaybackUrl(append.copy(catchup = CatchupInfo("shift", days = 1)), now - 600, now, now))
    }

    @Test
    fun syncConfirmsArchivesAndTheGuideKeepsEndedProgrammesInsideTheDays() = runBlocking {
        val now = 1_700_000_000L
        val local = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun row(start: Long, end: Long, title: String, archive: Int? = 1) = JSONObject().put("start_timestamp", start).put("stop_timestamp", end)
            .put("title", Base64.encodeToString(title.toByteArray(), Base64.NO_WRAP)).put("start", local.format(java.util.Date(start * 1000)))
            .apply { archive?.let { put("has_archive", it) } }
        // The lambda answers each provider call by a substring of its URL; any other call gets
        // server info with a UTC timezone.
        val repository = CatchUpRepository({ url ->
            when {
                "get_live_streams" in url -> JSONArray().put(JSONObject().put("stream_id", "101").put("tv_archive", 1).put("tv_archive_duration", 2))
                    .put(JSONObject().put("stream_id", "102").put("tv_archive", 0)).toString()
                "get_simple_data_table" in url -> JSONObject().put("epg_listings", JSONArray().put(row(now - 7200, now - 3600, "Old"))
                    .put(row(now - 3600, now - 60, "Latest", null)).put(row(now - 60, now + 60, "Now")).put(row(now - 4000, now - 3700, "Off", 0))
                    .put(row(now - 3 * 86_400L, now - 3 * 86_400L + 600, "Expired"))).toString()
                else -> JSONObject().put("server_info", JSONObject().put("timezone", "UTC")).toString()
            }
        }, { now })
        val source = SavedSource("Provider", "M3U URL", "http://tv.test/get.php?username=u&password=p", "s")
        val entries = listOf(101, 102).map { Channel("Ch $it", "http://tv.test/live/u/p/$it.ts", "News", sourceId = "s", catchup = CatchupInfo("xc", days = 7)) }
        // 101 ends up with 2 days from tv_archive_duration, overriding the playlist's 7 days, and
        // 102 loses its archive because tv_archive is 0.
        val synced = repository.sync(entries, listOf(source), "", false).entries
        assertEquals(listOf(CatchupInfo("xc", days = 2), null), synced.map { it.catchup })
        val guide = repository.programmes(synced[0], listOf(source), "")
        // Kept: Latest, where has_archive is absent, and Old, newest first. Dropped: Now, which
        // has not ended; Off, where has_archive is 0; and Expired, which is older than 2 days.
        assertEquals(listOf("Latest", "Old"), guide.map { it.title })
        // Old starts at now - 7200, 20:13 UTC, and runs 60 minutes.
        assertEquals("http://tv.test/timeshift/u/p/60/2023-11-14:20-13/101.ts", repository.playback(synced[0], guide[1], listOf(source), ""))
    }

    @Test
    fun qualityNamesRankAndVariantsComeBestFirstWithinOneFamily() {
        assertEquals(1080, qualityName("Arena FHD")!!.rank)
        assertEquals("HD", qualityName("Arena [HD]")!!.label)
        assertNull(qualityName("Arena HDTV"))
        assertNull(qualityName("News HD 4K")) // two qualities: ambiguous
        val hd = Channel("Arena HD", "u/hd", "Sports HD")
        val family = listOf(Channel("Arena SD", "u/sd", "Sports"), hd, Channel("Arena 4K", "u/4k", "Sports"), Channel("Arena FHD", "u/fhd", "Movies"))
        // Expected best first. The FHD channel in Movies is left out, while the SD and 4K ones in
        // Sports join the HD channel from Sports HD.
        assertEquals(listOf("u/4k", "u/hd", "u/sd"), channelQualityVariants(hd, family).map { it.url })
        // Two entries with the same quality give no variants.
        assertEquals(emptyList<Channel>(), channelQualityVariants(hd, listOf(hd, hd.copy(url = "u/hd2"))))
    }

    @Test
    fun autoQualityStepsDownAfterLongBufferingOrAnErrorAndUpAfterAStableStretch() {
        val variants = listOf(Channel("A FHD", "fhd", "G"), Channel("A HD", "hd", "G"), Channel("A SD", "sd", "G"))
        val policy = QualityAutoPolicy()
        assertNull(policy.next(variants, "hd", buffering = true, playing = false, error = false, now = 0))
        assertNull(policy.next(variants, "hd", buffering = true, playing = false, error = false, now = 11_999))
        // 12 s of buffering, from 0 to 12_000, steps down from hd to sd.
        assertEquals("sd", policy.next(variants, "hd", buffering = true, playing = false, error = false, now = 12_000)?.url)
        // A 30 s pause follows any switch; then an error steps down, past the URL that already failed.
        assertNull(policy.next(variants, "fhd", buffering = false, playing = false, error = true, now = 41_999))
        assertEquals("sd", policy.next(variants, "fhd", buffering = false, playing = false, error = true, now = 42_000)?.url)
        // Up, to the nearest higher quality, after 120 s of stable play.
        val up = QualityAutoPolicy()
        assertNull(up.next(variants, "sd", buffering = false, playing = true, error = false, now = 0))
        assertNull(up.next(variants, "sd", buffering = false, playing = true, error = false, now = 119_999))
        assertEquals("hd", up.next(variants, "sd", buffering = false, playing = true, error = false, now = 120_000)?.url)
        // The stable stretch is counted from the first sighting at 0.
        val stable = QualityAutoPolicy().apply { next(variants, "hd", buffering = false, playing = true, error = false, now = 0) }
        // After pauseObservation, the stretch no longer reaches 120 s by 120_000.
        stable.pauseObservation()
        assertNull(stable.next(variants, "hd", buffering = false, playing = true, error = false, now = 120_000))
        // With raw as the current URL, an error gives no step.
        assertNull(QualityAutoPolicy().next(variants + Channel("A RAW", "raw", "G"), "raw", buffering = false, playing = false, error = true, now = 0))
    }
}
