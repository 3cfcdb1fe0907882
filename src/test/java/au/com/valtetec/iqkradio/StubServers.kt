package au.com.valtetec.iqkradio

import java.io.File
import java.net.ServerSocket

/**
 * Starts stubs/server/StubServer.java once per test JVM, as its own process (it ends when this JVM's pipe
 * to it closes). The JVM reaches it through the pom's hosts file and trust store settings.
 */
object StubServers {
    /** Port of the stand-in QK Radio box, typed into the app as 127.0.0.1:PORT. */
    val boxPort: Int by lazy { start() }

    fun start(): Int {
        // System properties outlive Robolectric's sandbox class loaders, so the process starts once.
        System.getProperty("stub.box.port")?.let { return it.toInt() }
        val port = ServerSocket(0).use { it.localPort }
        val adhan = System.getProperty("java.class.path").split(File.pathSeparator).first { "adhan" in it }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", adhan, "stubs/server/StubServer.java",
            "--tls-dir", "target/stub-tls", "--box-port", "$port", "--exit-on-eof")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val out = process.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("the stand-in server stopped before it was ready")
            if (line == "READY") break
        }
        System.getProperties()["stub.server.process"] = process // held, so its pipe stays open
        System.setProperty("stub.box.port", "$port")
        return port
    }
}
