/*
 * Extracts a zip archive entry by entry. It refuses any entry whose normalized path leaves the
 * target folder. Progress counts entries, not bytes.
 */
package ru.ixmevan.launcher.helpers

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

object Unzipper {
    /** Extracts every entry under extractDir, reporting the share of entries done (0..1). */
    fun unzip(zipPath: Path, extractDir: Path, progress: (Double) -> Unit) {
        val base = extractDir.toAbsolutePath().normalize()
        ZipFile(zipPath.toFile()).use { zip ->
            val entries = zip.entries().toList()
            entries.forEachIndexed { i, entry ->
                val target = base.resolve(entry.name).normalize()
                // E.g. an entry named ../x resolves beside base and throws
                // IllegalArgumentException; entries written before it stay on disk.
                require(target.startsWith(base)) { "Zip entry '${entry.name}' points outside $base" }
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    zip.getInputStream(entry).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                }
                // With 4 entries the calls report 0.25, 0.5, 0.75 and 1.0; an empty archive
                // reports nothing.
                progress((i + 1).toDouble() / entries.size)
            }
        }
    }
}
