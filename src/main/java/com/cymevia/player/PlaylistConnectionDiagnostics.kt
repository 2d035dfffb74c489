package com.cymevia.player

/**
 * Holds the latest playlist connection report in memory.
 */
object PlaylistConnectionDiagnostics {
    /**
     * Volatile so a report published on one thread is visible to readers on others.
     */
    @Volatile
    var lastReport: String = ""
        private set

    internal fun publish(report: String) {
        lastReport = report
    }
}
