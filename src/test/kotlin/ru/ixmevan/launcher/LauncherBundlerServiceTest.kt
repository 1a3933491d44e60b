/*
 * Runs the launcher update check with a temporary jar and a bare LoadingController. It expects no
 * restart and plain java as the launch command. No java.zip or java64 may appear in the working
 * folder.
 */
package ru.ixmevan.launcher

import java.nio.file.Files
import java.nio.file.Paths

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

import ru.ixmevan.launcher.controllers.LoadingController
import ru.ixmevan.launcher.services.upgrade.LauncherBundlerService

class LauncherBundlerServiceTest {
    @Test
    fun `outside a Windows installation the launcher keeps its JRE and fetches none`() {
        val jar = Files.createTempFile("launcher", ".jar")
        LauncherBundlerService.checkForUpdates(LoadingController(), jar)
        assertFalse(LauncherBundlerService.shouldRestart())
        assertEquals("java", LauncherBundlerService.LAUNCH_JAVA_PATH)
        // A fetched JRE would leave these in the working folder.
        assertFalse(Files.exists(Paths.get("java.zip")))
        assertFalse(Files.exists(Paths.get("java64")))
    }
}
