package com.cymevia.player

// Default content type of a programme row: none.
object ProgrammeItemDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Returning null puts every programme row under one shared content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
