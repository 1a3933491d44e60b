/*
 * Tests FileVerifier in a temp folder. The first test covers checkModified's order of tests for
 * one file. The second feeds verify manifests from a local HttpServer that Settings.serverUrl
 * points to. Three bad manifests must each fail with IllegalArgumentException while an unlisted
 * file in the game folder stays. A good manifest must then list one pending file and remove that
 * extra file.
 */
package ru.ixmevan.launcher

import java.nio.file.Files
import java.nio.file.attribute.FileTime

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.download.ClientBranch
import ru.ixmevan.launcher.services.download.FileVerifier
import ru.ixmevan.launcher.services.download.FileVerifier.RemoteFile

class FileVerifierTest {
    private val dir = Files.createTempDirectory("verify")

    @Test
    fun `an embedded timestamp decides before the checksum, the checksum before the mtime`() {
        // .rvmp: 4-byte magic, 4-byte version, then the timestamp, little-endian.
        val map = Files.write(dir.resolve("a.rvmp"), byteArrayOf(1, 2, 3, 4, 0, 0, 0, 1, 0x10, 0, 0, 0, 9))
        // The file is 13 bytes long; with its embedded timestamp and size matching, the wrong
        // checksum does not count.
        assertFalse(FileVerifier.checkModified(map, RemoteFile("r", "l", true, "not-the-checksum", 16, 13)))
        // Timestamp 17 against the embedded one marks the file modified.
        assertTrue(FileVerifier.checkModified(map, RemoteFile("r", "l", true, "", 17, 13)))
        // Size 12 against 13 marks the file modified even though the timestamp matches.
        assertTrue(FileVerifier.checkModified(map, RemoteFile("r", "l", true, "", 16, 12)))

        val text = Files.writeString(dir.resolve("a.txt"), "abc")
        val sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d"
        // The checksum matches the file's content, so zero timestamp and size do not mark it
        // modified.
        assertFalse(FileVerifier.checkModified(text, RemoteFile("r", "l", true, sha1, 0, 0)))
        // replace('a', 'b') changes the checksum, so the file is modified although size 3 matches.
        assertTrue(FileVerifier.checkModified(text, RemoteFile("r", "l", true, sha1.replace('a', 'b'), 0, 3)))

        // With verify false only time and size count: 1_700_000_000_999 ms matches 1_700_000_000
        // s, so the millisecond part is dropped.
        Files.setLastModifiedTime(text, FileTime.fromMillis(1_700_000_000_999))
        assertFalse(FileVerifier.checkModified(text, RemoteFile("r", "l", false, "", 1_700_000_000, 3)))
        // One second later, or size 4 against 3 on the next line, marks the file modified.
        assertTrue(FileVerifier.checkModified(text, RemoteFile("r", "l", false, "", 1_700_000_001, 3)))
        assertTrue(FileVerifier.checkModified(text, RemoteFile("r", "l", false, "", 1_700_000_000, 4)))
    }

    @Test
    fun `a manifest that is incomplete or leads out of the game folder aborts the check before any file is touched`() {
        TestEnv.server
        var manifest = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request gets whatever manifest holds at that moment; a length of 0 makes
        // HttpServer send a chunked body of any size.
        server.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(manifest.toByteArray()) } }
        server.start()
        // extra is in no manifest, so only a check that passes may delete it.
        val extra = Files.createDirectories(dir.resolve("bin")).resolve("extra.dll")
        Files.writeString(extra, "x")
        // Settings is global state, so the old serverUrl is put back in finally.
        val saved = Settings.serverUrl
        Settings.serverUrl = "http://127.0.0.1:${server.address.port}"
        try {
            val entry = { local: String -> """{"remote": "common/x", "local": "$local", "verify": true, "checksum": "", "timestamp": 0, "size": 0}""" }
            // The platform's bundle key keeps the bundle present; the third manifest below lacks
            // it and so must fail with bundle not found.
            val bundles = { local: String -> """{"common": [${entry(local)}], "modules": [], "${ru.ixmevan.launcher.helpers.PlatformHelper.GAME_BUNDLE_ID}": []}""" }
            // Both ../escape and . must be refused, since . names the game folder itself.
            for ((json, message) in listOf(
                bundles("../escape") to "outside the game directory",
                bundles(".") to "outside the game directory",
                """{"common": [], "modules": []}""" to "bundle not found"
            )) {
                manifest = json
                val error = assertThrows<IllegalArgumentException> {
                    // The verify failure surfaces out of runBlocking as the
                    // IllegalArgumentException itself.
                    runBlocking { FileVerifier.verify(ClientBranch.MAIN, dir, this).await() }
                }
                assertTrue(error.message!!.contains(message), error.message)
                assertTrue(Files.exists(extra))
            }
            manifest = bundles("bin/game.dll")
            val result = runBlocking { FileVerifier.verify(ClientBranch.MAIN, dir, this).await() }
            // Empty checksum and zero size leave bin/game.dll pending, since it does not exist
            // locally.
            assertEquals(listOf("bin/game.dll"), result.pendingFiles.map { it.local })
            assertFalse(Files.exists(extra))
        } finally {
            Settings.serverUrl = saved
            server.stop(0)
        }
    }
}
