package com.cymevia.player

// Default content type for poster row items: none.
private object PosterRowNoContentType : (Channel) -> Nothing? {
    /**
     * Every item gets null, so items are never told apart by type.
     */
    override fun invoke(item: Channel): Nothing? = null
}
