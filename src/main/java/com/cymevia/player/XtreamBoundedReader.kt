/*
 * Passes chunks from the wrapped Reader through unchanged while scanning each character with a
 * small JSON lexer. The lexer state lives in fields, so a string or token split across read calls
 * is still measured as one.
 */
package com.cymevia.player

import java.io.InterruptedIOException
import java.io.Reader

// Caps the total size, nesting depth and string/token length of a JSON response while it is read.
internal class XtreamBoundedReader(
  private val input: Reader,
  private val maximum: Long = 134_217_728,
) : Reader() {
  private var count = 0L
  private var depth = 0
  private var quoted = false
  private var escaped = false
  private var tokenLength = 0
  private var bareLength = 0

  override fun read(buffer: CharArray, offset: Int, length: Int): Int {
    // Checked before each read, so an interrupted worker stops a long download with
    // InterruptedIOException.
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
    val read = input.read(buffer, offset, length)
    if (read < 0) return read
    count += read
    if (count > maximum) throw PlaylistReadException("Provider API response exceeds the safe size limit")
    for (i in offset until offset + read) {
      val char = buffer[i]
      if (quoted) {
        // Counts every character after the opening quote, including escapes and the closing quote,
        // so "ab" counts 3.
        tokenLength++
        if (tokenLength > 131_072) throw PlaylistReadException("Provider API field exceeds the safe size limit")
        when {
          // The character after a backslash is consumed here, so \" does not end the string.
          escaped -> escaped = false
          char == '\\' -> escaped = true
          char == '"' -> quoted = false
        }
        continue
      }
      when (char) {
        '"' -> {
          quoted = true
          tokenLength = 0
          bareLength = 0
        }
        '{', '[' -> {
          depth++
          if (depth > 64) throw PlaylistReadException("Provider API nesting exceeds the safe limit")
        }
        '}', ']' -> depth--
        else -> {
          // Whitespace, commas and colons end a bare token such as a number or true.
          if (char.isWhitespace() || char in ",:") {
            bareLength = 0
          } else {
            bareLength++
            if (bareLength > 131_072) throw PlaylistReadException("Provider API token exceeds the safe size limit")
          }
        }
      }
    }
    return read
  }

  override fun close() = input.close()
}
