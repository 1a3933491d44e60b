/*
 * Extracts the bundled jlibtorrent native library into a directory and points the
 * jlibtorrent.jni.path system property at it, then checks local torrents against info hashes
 * fetched from a server. Extraction runs once, in the object's initializer, so the empty
 * initNatives only needs to be called to trigger it. verifyDownloads reads a binary list of bundle
 * names and hashes and throws on the first mismatch.
 */
package ru.ixmevan.launcher.services.download.torrent

import com.frostwire.jlibtorrent.Vectors
import com.frostwire.jlibtorrent.swig.sha1_hash

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import ru.ixmevan.launcher.helpers.PlatformHelper
import ru.ixmevan.launcher.helpers.RequestHelper
import ru.ixmevan.launcher.services.Log
import ru.ixmevan.launcher.services.download.ClientBranch
import ru.ixmevan.launcher.services.upgrade.StubChecker

object TorrentUtils {

    /**
     * Thrown by verifyDownloads when a local torrent's info hash differs from the server's hash
     * for that bundle.
     */
    class OutdatedTorrentException : RuntimeException()

    init {
        injectNatives()
    }

    fun initNatives() {
    }

    private fun injectNatives() {
        try {
            val libName = System.mapLibraryName("jlibtorrent")
            // A non-null jar path means the library goes to a relative bin directory; otherwise it
            // goes under the system temp directory.
            val extractDir = if (StubChecker.currentJarPath() != null) {
                Files.createDirectories(Paths.get("bin"))
            } else {
                val tmpdir: String = System.getProperty("java.io.tmpdir")
                Files.createDirectories(Paths.get(tmpdir, "CataclysmLauncher", "natives"))
            }

            val libFile = extractDir.resolve(libName)
            val libSource = "/" + PlatformHelper.NATIVE_LIB_PATH + "/" + libName
            Log.msg("Extracting " + libSource)
            // REPLACE_EXISTING overwrites any earlier copy, and a missing resource fails the !!
            // and is wrapped below.
            Files.copy(PlatformHelper::class.java.getResourceAsStream(libSource)!!,
                    libFile, StandardCopyOption.REPLACE_EXISTING)
            if (!Files.isRegularFile(libFile)) {
                throw RuntimeException("jlibtorrent native " + libFile + " is not executable")
            }
            System.setProperty("jlibtorrent.jni.path", libFile.toAbsolutePath().toString())
        } catch (ex: Throwable) {
            // Any failure, including a missing resource, is rethrown from the initializer.
            throw RuntimeException("Failed to extract native libraries", ex)
        }
    }

    fun verifyDownloads(clientBranch: ClientBranch, downloads: Map<String, TorrentDownloader.DownloadingTorrent>) {
        RequestHelper.get("https://files.launcher.example/version?" +
                "b=" + clientBranch.value).use { response ->
            val result = response.response.body!!.bytes()

            // Each entry: bundle name followed by its 20-byte info hash
            DataInputStream(ByteArrayInputStream(result)).use { s ->
                while (s.available() > 0) {
                    // readUTF reads a two-byte length followed by modified UTF-8, and truncated
                    // data throws EOFException.
                    val bundleId = s.readUTF()
                    val infoHash = ByteArray(20)
                    if (s.read(infoHash) != 20) throw IllegalArgumentException()

                    val actualInfoHash = sha1_hash(Vectors.bytes2byte_vector(infoHash))
                    // A bundle with no local download, or with no torrent info yet, counts as
                    // matching.
                    val equal = downloads[bundleId]?.info?.infoHash()?.swig()?.op_eq(actualInfoHash) ?: true
                    if (!equal) throw OutdatedTorrentException()
                }
            }
        }
    }
}
