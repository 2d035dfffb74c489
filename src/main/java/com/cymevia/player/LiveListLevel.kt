/*
 * The live list levels, in the order that left steps outward.
 */
package com.cymevia.player

enum class LiveListLevel { CHANNELS, BOUQUETS, GROUPS }
