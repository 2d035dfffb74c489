/*
 * Holds a device's mac, device key and restore key together.
 */
package com.cymevia.player

data class DisplayDeviceIdentity(val mac: String, val deviceKey: String, val restoreKey: String)
