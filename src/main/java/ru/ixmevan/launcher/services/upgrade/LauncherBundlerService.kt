/*
 * Sets up a bundled 64-bit Java runtime for Windows installation builds. On any other setup, each
 * method returns plain "java", reports no restart, or does nothing. checkForUpdates downloads and
 * unpacks the runtime into "java64" when that folder is missing, then calls StubChecker.restart.
 * shouldRestart and LAUNCH_JAVA_PATH check the same relative folder, so all three depend on the
 * working directory.
 */
package ru.ixmevan.launcher.services.upgrade

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import ru.ixmevan.launcher.controllers.LoadingController
import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.helpers.PlatformHelper
import ru.ixmevan.launcher.helpers.PlatformHelper.Platform
import ru.ixmevan.launcher.helpers.RequestHelper
import ru.ixmevan.launcher.helpers.Unzipper
import ru.ixmevan.launcher.services.Log

object LauncherBundlerService {

    fun checkWrapperExeVersion() {
    }

    private const val BUNDLE_URL = "https://files.game-launcher.example/files/launcher/bundle"

    val LAUNCH_JAVA_PATH: String
        get() {
            if (Constants.Stub.IS_INSTALLATION && PlatformHelper.PLATFORM == Platform.WINDOWS) {
                // Prefers "java64" and falls back to "java"; both are relative paths resolved
                // against the working directory.
                return if (Files.isDirectory(Paths.get("java64"))) {
                    "java64/bin/java"
                } else {
                    "java/bin/java"
                }
            }
            return "java"
        }

    // A restart is needed when the running JRE is not the bundled one
    fun shouldRestart(): Boolean {
        if (Constants.Stub.IS_INSTALLATION && PlatformHelper.PLATFORM == Platform.WINDOWS) {
            // Made absolute so it can be compared with java.home. Path equality compares path
            // text, so a java.home that names the same folder differently still counts as
            // different.
            val javaDirPath: Path = Paths.get("java64").toAbsolutePath()

            // Without a bundled runtime there is nothing to switch to.
            if (!Files.isDirectory(javaDirPath)) {
                return false
            }
            val currentJavaDirPath: Path = Paths.get(System.getProperty("java.home"))

            if (currentJavaDirPath != javaDirPath) {
                Log.msg("Restart: JRE ($currentJavaDirPath != $javaDirPath)")
            }
            return currentJavaDirPath != javaDirPath
        }
        return false
    }

    /**
     * Downloads to java.zip in the working directory, unzips into extractDir and then deletes the
     * archive. An exception from the download or the unzip skips the deletion and reaches the
     * caller.
     */
    private fun downloadJava(loading: LoadingController, url: String, extractDir: Path) {
        val savePath: Path = Paths.get("java.zip")
        Log.msg("Downloading $url")

        loading.setHeader("upgrade.downloadingComponentsText")
        RequestHelper.download(url, savePath) {
            loading.setProgress(it)
        }

        Log.msg("Unzipping $savePath")

        loading.setHeader("upgrade.installingComponentsText")
        Unzipper.unzip(savePath, extractDir) {
            loading.setProgress(it)
        }
        Files.delete(savePath)
    }

    fun checkForUpdates(loading: LoadingController, currentJarPath: Path) {
        if (Constants.Stub.IS_INSTALLATION && PlatformHelper.PLATFORM == Platform.WINDOWS) {
            val javaDirPath = Paths.get("java64").toAbsolutePath()
            if (!Files.isDirectory(javaDirPath)) {
                val url = "$BUNDLE_URL/windows-x64/jre.zip"
                try {
                    downloadJava(loading, url, javaDirPath)
                } catch (e: Throwable) {
                    // A partial runtime would pass the folder check above at the next start.
                    javaDirPath.toFile().deleteRecursively()
                    Files.deleteIfExists(Paths.get("java.zip"))
                    throw RuntimeException("Failed to download $url", e)
                }
                // Reached only right after a fresh install, because an existing java64 folder
                // skips both the download and the restart.
                StubChecker.restart(currentJarPath)
            }
        }
    }
}
