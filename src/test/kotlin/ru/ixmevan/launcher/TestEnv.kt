package ru.ixmevan.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import javafx.application.Platform

import ru.ixmevan.launcher.services.Settings
import stubs.server.StubServer

/** The stand-in server on a free port over a copy of its content, the settings pointing at it, and FX helpers. */
object TestEnv {
    val content: Path = Files.createTempDirectory("content")
    val server: StubServer
    val gameBase: Path = Files.createTempDirectory("games")

    init {
        Paths.get("stubs/server/content").toFile().copyRecursively(content.toFile())
        // A file of several pieces, so downloads take more than one piece; "modules" keeps a single file,
        // so its torrent is fetched as libtorrent fetches one-file torrents.
        Files.write(content.resolve("files/client/branch_main/common/res/big.dat"), ByteArray(100_000) { (it % 251).toByte() })
        server = StubServer(0, content, Paths.get("stubs/game")).start()
        Settings.serverUrl = "http://127.0.0.1:${server.port}"
        Settings.routeProbeHost = "127.0.0.1"
        Platform.startup {}
        Platform.setImplicitExit(false)
    }

    /** A new empty base game folder in the settings. */
    fun freshGameBase(): Path = Files.createTempDirectory(gameBase, "base").also { Settings.gameDirPath = it }

    fun serverFile(local: String): Path = listOf("common", "modules").map { content.resolve("files/client/branch_main/$it/$local") }
        .firstOrNull { Files.exists(it) } ?: Paths.get("stubs/game").resolve(local)

    fun <T> fx(block: () -> T): T {
        val result = CompletableFuture<T>()
        Platform.runLater {
            try {
                result.complete(block())
            } catch (t: Throwable) {
                result.completeExceptionally(t)
            }
        }
        return result.get(10, TimeUnit.SECONDS)
    }

    fun waitUntil(seconds: Long = 20, what: String = "condition", condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!condition()) {
            if (System.nanoTime() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(50)
        }
    }
}
