package com.cymevia.player

/** Failure raised while opening or reading a playlist source. */
class PlaylistReadException(message: String) : Exception(message)
