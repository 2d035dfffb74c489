package com.cymevia.player

// Default content type of a channel row: none.
object ChannelItemDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Returning null puts every channel row under one shared content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
