package ru.ixmevan.launcher.services.upgrade

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.system.exitProcess

import ru.ixmevan.launcher.services.Log

object StubChecker {
    /** The jar the launcher runs from; null when it runs from class folders. */
    fun currentJarPath(): Path? {
        val location = StubChecker::class.java.protectionDomain.codeSource?.location ?: return null
        val path = Paths.get(location.toURI())
        return if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) path else null
    }

    fun check(@Suppress("UNUSED_PARAMETER") args: Array<String>) {
        val jar = currentJarPath() ?: return
        LauncherBundlerService.checkWrapperExeVersion()
        if (LauncherBundlerService.shouldRestart()) {
            restart(jar)
        }
    }

    /** Starts the launcher again with the bundled JRE and ends this process; main waits for the lock. */
    fun restart(jar: Path) {
        Log.msg("Restarting $jar")
        ProcessBuilder(LauncherBundlerService.LAUNCH_JAVA_PATH, "-jar", jar.toString(), "-skipUpdate")
            .inheritIO()
            .start()
        exitProcess(0)
    }
}
