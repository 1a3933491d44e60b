/*
 * Runs the launcher's main class as child processes on this test's classpath, each in a temp
 * working folder with its own settings.json. It waits up to 60 seconds for text to appear in the
 * captured output or in the log file. withProcesses kills every started process even when an
 * assertion fails, so no launcher outlives the test.
 */
package ru.ixmevan.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.junit.jupiter.api.Test

import ru.ixmevan.launcher.TestEnv.waitUntil

/** main as a user starts it: a separate process in its own working folder. */
class LauncherStartTest {
    private val processes = mutableListOf<Process>()

    private fun start(dir: Path, output: String): Path {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // stderr joins stdout, so one file shows both normal and error lines.
        processes += ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ru.ixmevan.launcher.LauncherKt")
            .directory(dir.toFile())
            .redirectErrorStream(true)
            .redirectOutput(dir.resolve(output).toFile())
            .start()
        return dir.resolve(output)
    }

    private fun awaitLine(output: Path, text: String) =
        waitUntil(60, "'$text' in $output") { Files.exists(output) && Files.readString(output).contains(text) }

    private fun withProcesses(block: () -> Unit) = try {
        block()
    } finally {
        processes.forEach { it.destroyForcibly().waitFor() }
    }

    @Test
    fun `a start opens the main window, which checks the files, and a second start is refused`() = withProcesses {
        val dir = Files.createTempDirectory("start")
        // trimMargin drops the | prefix, giving a settings file that sends requests to the test
        // server and the route probe to loopback.
        Files.writeString(dir.resolve("settings.json"), """{"serverUrl": "http://127.0.0.1:${TestEnv.server.port}",
            |"routeProbeHost": "127.0.0.1"}""".trimMargin())
        val first = start(dir, "first.log")
        awaitLine(first, "[BT] Checked:")
        // The same line must also reach logs/launcher.log in the process's own working folder.
        awaitLine(dir.resolve("logs/launcher.log"), "[BT] Checked:")
        // Same folder, so the second process meets the lock file the first still holds.
        val second = start(dir, "second.log")
        awaitLine(second, "The launcher is already started.")
    }

    @Test
    fun `a broken settings file shows the start failure with its cause`() = withProcesses {
        val dir = Files.createTempDirectory("broken")
        // Truncated JSON makes the settings read fail; the output must give both the failure text
        // and the exception's class name.
        Files.writeString(dir.resolve("settings.json"), "{\"serverUrl\": ")
        val output = start(dir, "out.log")
        awaitLine(output, "The launcher failed to start.")
        awaitLine(output, "JsonDecodingException")
    }
}
