/*
 * Compares a remote deploy manifest with a game directory to find the files that need downloading.
 * verify loads the manifest through parseRemoteFiles and rejects entries whose local path leaves
 * the directory. It then deletes unlisted files under bin, lib and res with deleteExtraFiles, and
 * checks each listed file concurrently with checkModified. The result holds the missing or changed
 * entries plus the whole manifest keyed by local path.
 */
package ru.ixmevan.launcher.services.download

import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import ru.ixmevan.launcher.helpers.PlatformHelper
import ru.ixmevan.launcher.helpers.RequestHelper

object FileVerifier {
    /**
     * One manifest entry; local is a path relative to the game directory with '/' separators and
     * is the key used for every lookup here.
     */
    @Serializable
    data class RemoteFile(
        val remote: String,
        val local: String,
        val verify: Boolean,
        val checksum: String,
        val timestamp: Long,
        val size: Long
    )

    class VerifyResult(
        val pendingFiles: List<RemoteFile>,
        val availableFiles: Map<String, RemoteFile>
    )

    private const val CHECKSUM_ALGO = "SHA-1"

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun computeChecksum(filePath: Path): String {
        val messageDigest = MessageDigest.getInstance(CHECKSUM_ALGO)
        Files.newInputStream(filePath).use { fileInputStream ->
            val buffer = ByteArray(8192)
            var len: Int
            while (fileInputStream.read(buffer).also { len = it } != -1) {
                messageDigest.update(buffer, 0, len)
            }
        }

        val hash: ByteArray = messageDigest.digest()
        val hexString = StringBuilder(2 * hash.size)
        for (i in hash.indices) {
            val hex = Integer.toHexString(0xff and hash[i].toInt())
            // toHexString drops a leading zero, so byte 0x0a yields "a" and is padded to "0a" to
            // keep each byte two characters wide.
            if (hex.length == 1) {
                hexString.append('0')
            }
            hexString.append(hex)
        }
        return hexString.toString()
    }

    /**
     * Merges the "common", "modules" and platform game bundles in that order; a missing bundle
     * throws IllegalArgumentException.
     */
    internal fun parseRemoteFiles(clientBranch: ClientBranch): Map<String, RemoteFile> {
        val url = "https://files.launcher-host.example/files/client/${clientBranch.value}/deploy.json"
        return RequestHelper.get(url).use { response ->
            val remoteBundles: Map<String, Array<RemoteFile>> = Json.decodeFromString(
                response.body.string()
            )
            val files = mutableListOf<RemoteFile>()
            listOf("common", "modules", PlatformHelper.GAME_BUNDLE_ID).forEach { bundleId ->
                val bundle = remoteBundles[bundleId] ?: throw IllegalArgumentException("'$bundleId' bundle not found")
                files.addAll(bundle)
            }
            // associateBy keeps the last entry for a repeated local path, so a later bundle
            // overrides an earlier one.
            files.associateBy { remoteFile ->
                remoteFile.local
            }
        }
    }

    @Throws(IOException::class)
    internal fun deleteExtraFiles(gameDirPath: Path, availableFiles: Map<String, RemoteFile>, dirPath: Path) {
        val foundFiles = try {
            // The walk is collected into a set and closed before any deletion starts.
            Files.walk(dirPath, Int.MAX_VALUE).use { stream ->
                stream.filter { !Files.isDirectory(it) }.collect(Collectors.toSet())
            }
        } catch (e: Exception) {
            if (e !is FileNotFoundException && e !is NoSuchFileException) {
                throw e
            }
            // A missing dirPath means there is nothing to clean, so it returns quietly; other
            // failures propagate.
            return
        }

        foundFiles.forEach { foundFile ->
            val localPath = gameDirPath.relativize(foundFile).toString().replace(File.separatorChar, '/')
            val rf = availableFiles[localPath]
            if (rf == null) {
                Files.delete(foundFile)
            }
        }
    }

    @Throws(IOException::class)
    private fun getGameFileFormatTimeStamp(filePath: Path): Long {
        val s = filePath.fileName.toString()
        val extIndex: Int = s.lastIndexOf('.')
        if (extIndex == -1) {
            return 0
        }
        val ext = s.substring(extIndex + 1)
        if (ext.equals("rvmp", ignoreCase = true)
            || ext.equals("rvsa", ignoreCase = true)
            || ext.equals("rmap", ignoreCase = true)
        ) {
            try {
                DataInputStream(Files.newInputStream(filePath)).use { data ->
                    // Skip the header fields that precede the timestamp
                    val skipSize = 4 + (if (ext.equals("rmap", ignoreCase = true)) 1 else 4)
                    if (data.skipBytes(skipSize) != skipSize) {
                        throw EOFException(filePath.toString())
                    }

                    // Bytes 01 00 00 00 read big-endian as 0x01000000; reversing gives 1.
                    val timestampLittleEndian = Integer.reverseBytes(data.readInt())
                    // Unsigned conversion keeps values above Int.MAX_VALUE positive.
                    return Integer.toUnsignedLong(timestampLittleEndian)
                }
            } catch (_: EOFException) {
                // skip
            }
        }
        return 0
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun checkModified(filePath: Path, rf: RemoteFile): Boolean {
        val timestamp = getGameFileFormatTimeStamp(filePath)
        if (timestamp != 0L) {
            return timestamp != rf.timestamp || rf.size != Files.size(filePath)
        }
        if (rf.verify) {
            return rf.checksum != computeChecksum(filePath)
        }
        val attr = Files.readAttributes(filePath, BasicFileAttributes::class.java)
        return rf.timestamp != attr.lastModifiedTime().to(TimeUnit.SECONDS) || rf.size != Files.size(filePath)
    }

    /**
     * Normalizes both paths so "../x" resolving outside base is rejected; an empty or "." path
     * resolves to base itself and is rejected too.
     */
    private fun requireInsideDir(baseDir: Path, local: String) {
        val base = baseDir.toAbsolutePath().normalize()
        val target = base.resolve(local).normalize()
        if (target == base || !target.startsWith(base)) {
            throw IllegalArgumentException("Remote file path '$local' points outside the game directory")
        }
    }

    fun verify(clientBranch: ClientBranch, gameDirPath: Path, scope: CoroutineScope): Deferred<VerifyResult> {
        return scope.async {
            val availableFiles = parseRemoteFiles(clientBranch)
            // Every entry is checked before anything is deleted, so a bad manifest aborts without
            // touching files.
            availableFiles.values.forEach { remoteFile ->
                requireInsideDir(gameDirPath, remoteFile.local)
            }

            // Delete extra files
            try {
                deleteExtraFiles(gameDirPath, availableFiles, gameDirPath.resolve("bin"))
                deleteExtraFiles(gameDirPath, availableFiles, gameDirPath.resolve("lib"))
                deleteExtraFiles(gameDirPath, availableFiles, gameDirPath.resolve("res"))
            } catch (e: IOException) {
                throw RuntimeException(e)
            }

            val jobs = mutableListOf<Deferred<RemoteFile?>>()
            for ((key, value) in availableFiles) {
                val absPath = gameDirPath.resolve(key)
                // Each file is checked in its own async job, which returns the entry when the file
                // is missing or modified and null when it is current.
                jobs.add(scope.async {
                    try {
                        if (!Files.exists(absPath) || checkModified(absPath, value)) {
                            return@async value
                        }
                        return@async null
                    } catch (ex: Throwable) {
                        // Wraps any failure with the file path, so awaitAll fails the whole
                        // verification.
                        throw RuntimeException("Failed to verify game file $absPath", ex)
                    }
                })
            }

            // The result keeps only entries to download, in manifest iteration order.
            val pendingFiles = jobs.awaitAll().filterNotNull()
            return@async VerifyResult(pendingFiles, availableFiles)
        }
    }
}
