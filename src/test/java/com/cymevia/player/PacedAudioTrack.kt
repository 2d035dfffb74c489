package com.cymevia.player

import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack counts every written frame as played at once, so PCM media would race
 * to their end. This one plays as a device's audio output does: while it plays, frames leave its
 * buffer at the sample rate (by the real clock, which Media3 reads for audio positions), and a
 * write takes only what fits in the buffer. Used by the player tests through @Config(shadows).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var playedBase = 0L
    private var startedAt = -1L

    private fun now() = System.nanoTime() / 1_000_000

    private fun played(): Long = if (startedAt < 0) playedBase
        else minOf(written, playedBase + (now() - startedAt) * track.sampleRate / 1000)

    private fun accept(size: Int): Int {
        val frame = track.channelCount * when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            else -> 2
        }
        val room = (native_get_buffer_size_frames() - (written - played())).coerceAtLeast(0) * frame
        val taken = (minOf(size.toLong(), room) / frame * frame).toInt()
        written += taken / frame
        return taken
    }

    @Implementation protected fun native_start() { if (startedAt < 0) startedAt = now() }

    @Implementation protected fun native_pause() { playedBase = played(); startedAt = -1 }

    @Implementation override fun flush() {
        super.flush()
        written = 0; playedBase = 0
        if (startedAt >= 0) startedAt = now()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int = played().toInt()

    @Implementation override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = accept(size)

    @Implementation(minSdk = 24)
    override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int = accept(size)
}
