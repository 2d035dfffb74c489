package com.cymevia.player

/** The named arguments of one device API call, as DeviceApiTask reads them. */
class MethodCall(private val arguments: Map<String, Any?>) {
    fun getArgument(name: String): Any? = arguments[name]
}
