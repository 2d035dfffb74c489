package com.cymevia.player

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Installs the keystore stand-in and starts the stand-in servers of stubs/ (stubs/server.py) once
 * per test run, unless they already run.
 */
object StubServers {
    const val PROVIDER = "http://127.0.0.1:8080"
    private var process: Process? = null

    @Synchronized
    fun start() {
        stubs.AndroidKeyStoreStandIn.install()
        if (listening(443) && listening(8080)) return
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").isFile }
        process = ProcessBuilder("python3", "stubs/server.py").directory(root).redirectErrorStream(true)
            .redirectOutput(File(root, "target/stubs.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!(listening(443) && listening(8080))) {
            check(process?.isAlive == true && System.currentTimeMillis() < deadline) { "stubs/server.py did not start: see target/stubs.log" }
            Thread.sleep(100)
        }
    }

    private fun listening(port: Int) = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess
}
