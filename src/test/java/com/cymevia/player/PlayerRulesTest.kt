/*
 * Checks the rules the player's screens rest on, by calling them directly instead of through a
 * screen. It covers watch reports, seeking with no known duration, the VOD reveal gate, SRT
 * parsing and cue lookup, next-episode order, the episode-end listener, and the trailer page's
 * URL, id and event rules. Only the seek test builds a real ExoPlayer, and it releases that player
 * at its end.
 */
package com.cymevia.player

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.CommonUtils
import unnamed.PlayerState

/**
 * 23 is the value of KeyEvent.KEYCODE_DPAD_CENTER, the OK key of a remote.
 */
private const val KEY_OK = 23

/** The rules the player's jobs rest on (area F). */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    /**
     * Play time adds up only while playing: 1 000 to 3 000 gives 2 s, and 60 000 to 61 000 adds 1
     * s, making the 3 s needed for a first report. An unforced report at 70 999 comes under 10 s
     * after the one at 61 000, so it fails.
     */
    @Test
    fun watchReportsNeedThreeSecondsOfPlayAndTenSecondsBetweenThem() {
        val watch = PlaybackWatchObservation(true, 1_000)
        assertFalse(watch.shouldReport(3_500))                     // 2.5 s played
        watch.playingChanged(false, 3_000)                          // paused after 2 s
        assertFalse(watch.shouldReport(60_000, force = true))      // a pause does not count as play
        watch.playingChanged(true, 60_000)
        assertTrue(watch.shouldReport(61_000))                      // 2 s + 1 s
        assertFalse(watch.shouldReport(70_999))                     // under 10 s since the last report
        assertTrue(watch.shouldReport(70_999, force = true))        // exit and pause force a report
        assertTrue(watch.shouldReport(81_000))
        // Playing from 0 to 4 000 already gives 4 s, so a forced report passes even once the clock
        // reads 1 000.
        val backwards = PlaybackWatchObservation(true, 0)
        backwards.playingChanged(true, 4_000)
        backwards.playingChanged(false, 1_000)                      // a clock going back takes no play away
        assertTrue(backwards.shouldReport(1_000, force = true))
    }

    /**
     * With no media loaded, jumpTo clamps -5 000 to 0 and keeps 45 000, since there is no duration
     * to cap it. The save callback is never called, and each of the two jumps shows the controls
     * and raises serial by one, ending at 2.
     */
    @Test
    fun seekingWithoutAKnownDurationStopsAtZeroAndSavesNothing() {
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val position = mutableLongStateOf(-1)
        val visible = mutableStateOf(false)
        val serial = mutableIntStateOf(0)
        var saved = 0
        jumpTo(player, position, mutableStateOf({ _: Long, _: Long -> saved++ }), visible, serial, -5_000)
        assertEquals(0L, position.longValue)
        jumpTo(player, position, mutableStateOf({ _: Long, _: Long -> saved++ }), visible, serial, 45_000)
        assertEquals(45_000L, position.longValue)
        assertEquals(0, saved)
        assertTrue(visible.value && serial.intValue == 2)
        player.release()
    }

    /**
     * The gate swallows the down, the repeat and the release of the OK press that revealed the
     * deck, then lets the next press through. A stray release with the deck hidden passes. Outside
     * remote mode, the key is swallowed even with the deck showing.
     */
    @Test
    fun theKeyThatRevealsTheVodControlsIsSpentOnThat() {
        val gate = VodRevealGate()
        assertFalse(gate.consume(KEY_OK, down = false, visible = false, remoteMode = true))  // a stray release
        assertTrue(gate.consume(KEY_OK, down = true, visible = false, remoteMode = true))
        assertTrue(gate.consume(KEY_OK, down = true, visible = true, remoteMode = true))    // its repeat
        assertTrue(gate.consume(KEY_OK, down = false, visible = true, remoteMode = true))   // its release
        assertFalse(gate.consume(KEY_OK, down = true, visible = true, remoteMode = true))
        assertTrue(gate.consume(KEY_OK, down = true, visible = true, remoteMode = false))   // a touch user's first key
    }

    @Test
    fun srtParsingKeepsTimedTextCuesInOrder() {
        // The blocks are out of order and mix CRLF and LF line endings, a byte order mark, markup
        // and an entity. The block with 61 seconds, the zero-length block and the block with no
        // text are dropped, and the rest come back sorted by start.
        val srt = "\uFEFF3\r\n00:00:09,000 --> 00:00:12,000\r\nlast\r\n \r\n" +
            "1\r\n00:00:01,000 --> 00:00:04,000\r\n<i>first</i> &amp; more\r\n\r\n" +
            "2\n00:00:04.500 --> 00:00:06,000\nsecond\nline\n\n" +
            "4\n00:00:61,000 --> 00:01:02,000\nbad seconds\n\n" +
            "5\n00:00:20,000 --> 00:00:20,000\nzero length\n\n6\n00:00:30,000 --> 00:00:31,000\n\n"
        val cues = OnlineSubtitleCore.parse(srt)
        assertEquals(listOf(OnlineCue(1_000, 4_000, "first & more"), OnlineCue(4_500, 6_000, "second\nline"),
            OnlineCue(9_000, 12_000, "last")), cues)
        // 01:02:03,004 gives 3 600 000 + 120 000 + 3 000 + 4 = 3 723 004 ms.
        assertEquals(3_723_004L, OnlineSubtitleCore.parse("01:02:03,004 --> 01:02:04,000\nx").single().start)
        assertThrows(IllegalArgumentException::class.java) { OnlineSubtitleCore.parse("no cues here") }
        // Both text with no cue and input of 2 000 001 characters are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { OnlineSubtitleCore.parse("x".repeat(2_000_001)) }
    }

    @Test
    fun cueLookupFindsTheCueShowingAtAPosition() {
        val cues = listOf(OnlineCue(1_000, 4_000, "a"), OnlineCue(3_000, 5_000, "b"), OnlineCue(8_000, 9_000, "c"))
        assertEquals("", OnlineSubtitleCore.cueAt(cues, 999))
        assertEquals("a", OnlineSubtitleCore.cueAt(cues, 1_000))
        assertEquals("b", OnlineSubtitleCore.cueAt(cues, 3_500))   // the later start wins an overlap
        assertEquals("", OnlineSubtitleCore.cueAt(cues, 5_000))    // the end is exclusive
        assertEquals("c", OnlineSubtitleCore.cueAt(cues, 8_999))
        assertEquals("", OnlineSubtitleCore.cueAt(emptyList(), 0))
    }

    @Test
    fun nextEpisodeFollowsSeasonAndEpisodeOrderOfTheSameSeries() {
        fun episode(season: Int, number: Int, source: String = "s1") = Channel("Northern Lights S0${season}E0$number",
            "http://provider/series/u/p/5${season}0$number.mp4", "Drama", sourceId = source, contentKind = "Series",
            parentSeriesUrl = "http://provider/series/5001", seasonNumber = season, episodeNumber = number)
        // The list is shuffled and also holds a copy of season 2 episode 1 from source s2. The
        // next episode follows season order and then episode order, and an episode with nothing
        // after it, or missing from the list, gives null.
        val loaded = listOf(episode(2, 1), episode(1, 3), episode(1, 1), episode(1, 2), episode(2, 1, source = "s2"))
        assertEquals(episode(1, 2), nextSeriesEpisode(episode(1, 1), loaded))
        assertEquals(episode(2, 1), nextSeriesEpisode(episode(1, 3), loaded))
        assertNull(nextSeriesEpisode(episode(2, 1), loaded))
        assertNull(nextSeriesEpisode(episode(3, 1), loaded))
    }

    @Test
    fun episodeEndFiresOncePerEndUntilPlaybackIsReadyAgain() {
        // Repeated ENDED states count once, and READY arms the listener for the next end.
        var ended = 0
        val listener = EpisodeEndListener { ended++ }
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(1, ended)
        listener.onPlaybackStateChanged(Player.STATE_READY)
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(2, ended)
    }

    @Test
    fun trailerPageMayOnlyLoadYouTubeFramesOverHttps() {
        // With the second argument false, https links to a youtube.com host or to
        // accounts.google.com pass. http and look-alike hosts are blocked, and with the argument
        // true even a YouTube watch link is blocked.
        assertFalse(blockTrailerNavigation(Uri.parse("https://www.youtube.com/embed/Xk3vQ9pL2aZ"), false))
        assertFalse(blockTrailerNavigation(Uri.parse("https://accounts.google.com/x"), false))
        assertTrue(blockTrailerNavigation(Uri.parse("https://www.youtube.com/watch?v=Xk3vQ9pL2aZ"), true))
        assertTrue(blockTrailerNavigation(Uri.parse("http://www.youtube.com/embed/x"), false))
        assertTrue(blockTrailerNavigation(Uri.parse("https://notyoutube.com/embed/x"), false))
        assertTrue(blockTrailerNavigation(Uri.parse("https://youtube.com.evil.example/x"), false))
    }

    @Test
    fun trailerLinksGiveAYouTubeIdOrPlayAsMedia() {
        // A bare id is trimmed, and watch, youtu.be and shorts links all give the same id. A
        // too-short id or a non-YouTube link gives null.
        assertEquals("Xk3vQ9pL2aZ", youtubeTrailerId(" Xk3vQ9pL2aZ "))
        assertEquals("Xk3vQ9pL2aZ", youtubeTrailerId("https://www.youtube.com/watch?v=Xk3vQ9pL2aZ&t=3"))
        assertEquals("Xk3vQ9pL2aZ", youtubeTrailerId("https://youtu.be/Xk3vQ9pL2aZ"))
        assertEquals("Xk3vQ9pL2aZ", youtubeTrailerId("https://m.youtube.com/shorts/Xk3vQ9pL2aZ"))
        assertNull(youtubeTrailerId("https://www.youtube.com/watch?v=short"))
        assertNull(youtubeTrailerId("http://provider/trailers/1004.mp4"))
    }

    @Test
    fun trailerPageEventsMapToWindowStates() {
        // ready and states 1 and 0 map to Ready, Playing and Ended, while state 4 and an unknown
        // name give null. Error 101 carries the same message that the player status gives for
        // error 150.
        assertEquals(PlayerState.Ready, trailerEvent("ready", 7)!!.state)
        assertEquals(PlayerState.Playing, trailerEvent("state", 1)!!.state)
        assertEquals(PlayerState.Ended, trailerEvent("state", 0)!!.state)
        assertNull(trailerEvent("state", 4))
        assertNull(trailerEvent("unknown", 0))
        assertEquals(trailerEvent("error", 101)!!.message, CommonUtils.playerStatus("error", 150).message)
        assertEquals(PlayerState.Failed, trailerEvent("error", 0)!!.state)
    }
}
