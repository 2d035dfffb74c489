/*
 * Guards against running out of heap during repeated calls: every 256th check compares heap
 * headroom with a reserve, runs one GC if short, and throws PlaylistReadException if headroom is
 * still too small.
 */
package com.cymevia.player

/** Stops oversized catalogs before they can make the process unstable. */
class PlaylistMemoryBudget {
    private var count = 0

    fun check() {
        if (++count % 256 != 0) return
        val runtime = Runtime.getRuntime()
        // An eighth of the maximum heap, kept between 16 and 64 MiB; a 256 MiB heap gives 32 MiB.
        val reserve = (runtime.maxMemory() / 8).coerceIn(16L shl 20, 64L shl 20)
        if (runtime.available() >= reserve) return
        runtime.gc()
        if (runtime.available() < reserve) {
            throw PlaylistReadException(
                "Selected catalogs exceed available device memory; previous content retained. " +
                    "Select fewer sources at once.",
            )
        }
    }

    private fun Runtime.available(): Long =
        maxMemory() - (totalMemory() - freeMemory())
}
