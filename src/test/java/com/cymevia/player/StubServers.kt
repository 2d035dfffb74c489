package com.cymevia.player

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Installs the keystore stand-in and starts the stand-in servers of stubs/ (stubs/server.py) once
 * per test run, unless they already run.
 */
object StubServers {
    /** The loopback address the stand-ins listen on (-Dstubs.address; stubs/hosts names 127.0.0.1). */
    val address: String = System.getProperty("stubs.address", "127.0.0.1")
    /** The IPTV provider's address, as a user would type it. */
    val PROVIDER = "http://$address:8080"
    private var process: Process? = null
    /** The checkout: the folder that holds stubs/server.py. */
    val root: File by lazy { generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").isFile } }

    @Synchronized
    fun start() {
        stubs.AndroidKeyStoreStandIn.install()
        if (listening(443) && listening(8080)) return
        process = ProcessBuilder("python3", "stubs/server.py", "--address", address).directory(root).redirectErrorStream(true)
            .redirectOutput(File(root, "target/stubs.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!(listening(443) && listening(8080))) {
            check(process?.isAlive == true && System.currentTimeMillis() < deadline) { "stubs/server.py did not start: see target/stubs.log" }
            Thread.sleep(100)
        }
    }

    private fun listening(port: Int) = runCatching { Socket().use { it.connect(InetSocketAddress(address, port), 200) } }.isSuccess
}
