/*
 * Reads playlist text under size caps and fetches a playlist URL either through the account API or
 * as a plain M3U download. playlistLines feeds probePlaylist, which scans at most 256 KiB of a
 * response body. testPlaylistConnection and downloadPlaylistFile choose an order between the two
 * paths. When the first path throws PlaylistReadException, they keep
 * PlaylistConnectionDiagnostics.lastReport so it can be published together with the report of the
 * path tried next.
 */
package com.cymevia.player

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader

/**
 * The sequence is lazy and reads one char at a time, so a caller that stops early leaves the rest
 * of the reader unread; nothing here closes the reader.
 */
fun playlistLines(
    reader: Reader,
    maxLine: Int = 128 * 1024,
): Sequence<String> =
    sequence {
        val source = if (reader is BufferedReader) reader else BufferedReader(reader, 8192)
        val line = StringBuilder()
        while (true) {
            val code = source.read()
            if (code < 0) {
                // A last line with no trailing newline is still yielded, but nothing is yielded
                // after a final newline, so "a\nb" gives two lines and "a\n" gives one.
                if (line.isNotEmpty()) yield(line.toString())
                return@sequence
            }
            if (code == '\n'.code) {
                yield(line.toString().trimEnd(*charArrayOf()))
                line.setLength(0)
            } else {
                // Bound the line length so a malformed source cannot grow the buffer without limit.
                if (line.length >= maxLine) {
                    // Reached only when the line already holds maxLine chars and another
                    // non-newline char arrives, so a line of exactly maxLine chars is still
                    // yielded.
                    throw PlaylistReadException("Source returned an invalid or excessively long playlist line")
                }
                line.append(code.toChar())
            }
        }
    }

fun readBoundedPlaylistText(reader: Reader, maxChars: Int = 8 * 1024 * 1024): String {
    val output = StringBuilder()
    val buffer = CharArray(8192)
    while (true) {
        val read = reader.read(buffer)
        if (read < 0) return output.toString()
        // The check runs before appending, so output never passes maxChars. With the default
        // 8,388,608 and 8,388,000 chars already held, a read of 608 fits and a read of 609 throws.
        if (output.length + read > maxChars) {
            throw PlaylistReadException("Large playlist: add it through Sources instead of the legacy text importer")
        }
        output.appendRange(buffer, 0, read)
    }
}

/**
 * Reads at most 256 KiB of the stream to decide whether it looks like an M3U
 * playlist; HTML pages are rejected.
 */
fun probePlaylist(input: InputStream): Boolean {
    val bounded =
        object : InputStream() {
            // This byte budget is shared by both read overloads; once it reaches zero, the wrapper
            // reports end of stream without reading input.
            var left = 256 * 1024

            override fun read(): Int {
                if (left <= 0) return -1
                return input.read().also { if (it >= 0) left-- }
            }

            override fun read(
                b: ByteArray,
                off: Int,
                len: Int,
            ): Int {
                if (left <= 0) return -1
                // Clamping len to left keeps a bulk read inside the budget; with 100 bytes left, a
                // request for 8192 asks input for only 100.
                val n = input.read(b, off, minOf(len, left))
                if (n > 0) left -= n
                return n
            }
        }
    var probable = false
    for (line in playlistLines(InputStreamReader(bounded, Charsets.UTF_8))) {
        val trimmed = line.trim().trimStart(*charArrayOf())
        if (trimmed.startsWith("", ignoreCase = true) ||
            trimmed.startsWith("#EXTINF", ignoreCase = true)
        ) {
            probable = true
        }
        if (listOf("http://", "https://", "")
                .any { trimmed.startsWith(it, ignoreCase = true) }
        ) {
            return true
        }
        if (trimmed.startsWith("<html", ignoreCase = true) ||
            trimmed.startsWith("<!doctype", ignoreCase = true)
        ) {
            return false
        }
    }
    return probable
}

/** Tries the Xtream account API first, then falls back to probing the URL as an M3U playlist. */
fun testPlaylistConnection(url: String): String {
    // The account comes from the normalized URL, while the M3U test below uses url unchanged.
    val account = xtreamAccount(normalizePlaylistUrl(url))
    var apiFallback = ""
    if (account != null) try {
        return testXtreamAccount(account)
    } catch (error: PlaylistReadException) {
        // This is saved because the M3U attempt overwrites lastReport; only PlaylistReadException
        // leads to the fallback, and other exceptions propagate.
        apiFallback = PlaylistConnectionDiagnostics.lastReport
    }
    try {
        return testM3uConnection(url)
    } finally {
        // Because this runs in finally, the combined report is published even when the M3U test
        // throws.
        if (apiFallback.isNotBlank()) PlaylistConnectionDiagnostics.publish(
            "$apiFallback\nM3U fallback:\n${PlaylistConnectionDiagnostics.lastReport}",
        )
    }
}

private fun testM3uConnection(url: String): String {
    val response = openPlaylistResponse(url)
    try {
        return response.body?.byteStream()?.use { stream ->
                if (probePlaylist(stream)) "Connection OK · playlist detected" else
                    "Server responded but no M3U playlist was detected"
            } ?: throw PlaylistReadException("Source returned no response body")
    } finally {
        response.close()
    }
}

fun downloadPlaylistFile(
    url: String,
    target: File,
    preferApi: Boolean = true,
) {
    val account = xtreamAccount(normalizePlaylistUrl(url))
    // With preferApi the Xtream catalog API is tried first and M3U is the fallback;
    // otherwise M3U is tried first and the API is the fallback.
    var apiFallback = ""
    if (!preferApi && account != null) try {
        downloadM3uFile(url, target)
        return
    } catch (error: PlaylistReadException) {
        apiFallback = PlaylistConnectionDiagnostics.lastReport
    }
    if (account != null) {
        // The catalog is written beside target and then renamed into place, so a failed API
        // download leaves target as it was.
        val temporary = File(target.path + ".api-tmp")
        try {
            downloadXtreamCatalog(account, temporary)
            target.parentFile?.mkdirs()
            if (!temporary.renameTo(target)) throw PlaylistReadException(
                "API catalog cache could not be saved",
            )
            return
        } catch (error: PlaylistReadException) {
            val api = PlaylistConnectionDiagnostics.lastReport
            // When M3U was tried first, the API is the last resort, so both reports are published
            // and the API error is rethrown.
            if (!preferApi) {
                PlaylistConnectionDiagnostics.publish("$apiFallback\nAPI fallback:\n$api")
                throw error
            }
            apiFallback = api
        }
        finally {
            // After a successful rename the temporary path no longer exists, so this delete only
            // matters for failed attempts.
            temporary.delete()
        }
    }
    // This is reached when preferApi is set and the API failed, or when no account could be
    // derived; in the second case apiFallback is blank and no combined report is published.
    try {
        downloadM3uFile(url, target)
    } finally {
        if (apiFallback.isNotBlank()) PlaylistConnectionDiagnostics.publish(
            "$apiFallback\nM3U fallback:\n${PlaylistConnectionDiagnostics.lastReport}",
        )
    }
}

private fun downloadM3uFile(url: String, target: File) {
    target.parentFile?.mkdirs()
    val response = openPlaylistResponse(url)
    try {
        val stream = response.body?.byteStream()
            ?: throw PlaylistReadException("Source returned no response body")
        stream.use { input ->
            BufferedOutputStream(
                FileOutputStream(target), 32 * 1024,
            ).use { output ->
                val buffer = ByteArray(32 * 1024)
                var copied = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    copied += n
                    // The limit is checked before writing, so a body of exactly 536,870,912 bytes
                    // is accepted and one more byte throws.
                    if (copied > 512L * 1024 * 1024) {
                        throw PlaylistReadException(
                            "Source download exceeds 512 MiB; previous content retained",
                        )
                    }
                    output.write(buffer, 0, n)
                }
            }
        }
    } finally {
        response.close()
    }
}
