package com.cymevia.player

/**
 * Every row gets the same null content type. An out-of-range index still throws.
 */
internal class StableVodDeckContentType(
    private val items: List<VodSavedRow>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Rows carry no content type; the lookup still checks the index.
        items[index]
        return null
    }
}
