package com.cymevia.player

// Default per-item lambda of the poster library grid: always yields null.
internal object PosterLibraryDefaultKey : (Any?) -> Any? {
    /**
     * A null key lets the lazy grid fall back to keying each item by its position.
     */
    override fun invoke(item: Any?): Any? = null
}
