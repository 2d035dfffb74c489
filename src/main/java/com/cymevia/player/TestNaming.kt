package com.cymevia.player

import java.util.Locale

/** Stable test tag parts built from display names. */
object TestNaming {
    /** Lower case, with each run of other characters made one "_", e.g. "BBC One HD" gives "bbc_one_hd". */
    fun slug(text: String): String =
        text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_')
}
