package com.cymevia.player

/** Content type for each row; every row reports a null type. */
class StableLiveDeckItemContentType(
    private val items: List<LiveDeckRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, like the key function, although the result is
        // always null.
        items[index]
        return null
    }
}
