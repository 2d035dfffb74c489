package com.cymevia.player

/** Maps a LazyColumn index to the key produced by the itemsIndexed key function. */
class StableLiveDeckItemKey(
    private val key: (Int, LiveDeckRow) -> Any,
    private val items: List<LiveDeckRow>,
) : (Int) -> Any {
    /**
     * The index must be within items; otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
