/*
 * Starts stubs/model_stub.py with python3 on the first read of baseUrl, builds the URL from the
 * port the script prints first, and destroys the process at JVM exit; all paths resolve against
 * the working directory.
 */
package com.altatix.aiagent.testing

import java.io.File

/**
 * The model stand-ins under stubs/: `stubs/model_stub.py`, started once per JVM on first use and stopped
 * at exit, answers the hosted model APIs at [baseUrl]; [claude] and [codex] are the CLI stand-ins' paths
 * (a CLI provider's baseUrl).
 */
object ModelStub {
    val baseUrl: String by lazy {
        val process = ProcessBuilder("python3", File("stubs/model_stub.py").absolutePath)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // If the script exits before printing anything, readLine gives null and error() throws
        // rather than yield a URL with no port.
        val port = process.inputStream.bufferedReader().readLine()?.removePrefix("PORT ")?.trim()
            ?: error("stubs/model_stub.py did not start")
        "http://127.0.0.1:$port"
    }

    val claude: String = File("stubs/claude").absolutePath

    val codex: String = File("stubs/codex").absolutePath
}
