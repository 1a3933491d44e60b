package ru.ixmevan.launcher.services

import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The launcher's log: the console and logs/launcher.log in the working folder. */
object Log {
    val logDir: Path = Paths.get("logs").toAbsolutePath()
    private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private var file: PrintWriter? = null

    fun configureLogging() {
        Files.createDirectories(logDir)
        // Appended to: a second start, which is refused, must not wipe the running launcher's log.
        file = PrintWriter(Files.newBufferedWriter(logDir.resolve("launcher.log"),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND), true)
    }

    fun msg(message: String) = write("INFO", message, null)

    fun err(t: Throwable?, message: String) = write("ERROR", message, t)

    fun err(message: String) = write("ERROR", message, null)

    @Synchronized
    private fun write(level: String, message: String, t: Throwable?) {
        val line = "${LocalDateTime.now().format(timeFmt)} [$level] [${Thread.currentThread().name}] $message" +
                (t?.let { "\n" + it.stackTraceToString() } ?: "")
        (if (level == "INFO") System.out else System.err).println(line)
        file?.println(line)
    }
}
