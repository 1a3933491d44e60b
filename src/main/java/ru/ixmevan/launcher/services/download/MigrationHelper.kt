package ru.ixmevan.launcher.services.download

import java.nio.file.Files

import ru.ixmevan.launcher.services.Log
import ru.ixmevan.launcher.services.Settings

/** Game files from before branches had folders lie in the base game folder; they move to the MAIN branch's. */
object MigrationHelper {
    private val OLD_DIRS = listOf("bin", "lib", "res")

    fun shouldMigrate() = OLD_DIRS.any { Files.isDirectory(Settings.gameDirPath.resolve(it)) }

    fun migrate() {
        val target = Files.createDirectories(Settings.gameDirPath.resolve(ClientBranch.MAIN.value))
        for (dir in OLD_DIRS) {
            val source = Settings.gameDirPath.resolve(dir)
            if (!Files.isDirectory(source)) continue
            if (Files.exists(target.resolve(dir))) {
                // The branch folder already has its own copy, which the file check keeps up to date.
                source.toFile().deleteRecursively()
            } else {
                Log.msg("Moving $source to $target")
                Files.move(source, target.resolve(dir))
            }
        }
    }
}
