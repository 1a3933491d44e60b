/*
 * Runs the current branch's game executable with that branch folder as working directory and the
 * launcher's own stdio. The returned job waits for the process on the IO scope. A non-zero exit
 * opens the game error dialog on the FX scope, and a YES answer opens the log folder.
 */
package ru.ixmevan.launcher.services.launch

import javafx.scene.control.ButtonBar

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.ixmevan.launcher.Launcher
import ru.ixmevan.launcher.helpers.PlatformHelper
import ru.ixmevan.launcher.modals.GameErrorDialog
import ru.ixmevan.launcher.services.Log
import ru.ixmevan.launcher.services.Settings

object GameService {
    private val EXECUTABLE = if (PlatformHelper.PLATFORM == PlatformHelper.Platform.WINDOWS) "bin/game.exe" else "bin/game"

    /** Starts the game; the job ends when it exits, after the error dialog for a non-zero exit code. */
    fun startGame(): Job {
        val gameDir = Settings.currentGameDirPath.toAbsolutePath()
        val process = ProcessBuilder(gameDir.resolve(EXECUTABLE).toString())
            .directory(gameDir.toFile())
            .inheritIO()
            .start()
        Log.msg("Game started from $gameDir")
        return Launcher.scopeIO.launch {
            // waitFor holds an IO thread for the whole game session.
            val exitCode = process.waitFor()
            Log.msg("Game exited with code $exitCode")
            if (exitCode != 0) {
                withContext(Launcher.scopeFX.coroutineContext) {
                    // Dialogs need the FX thread; a dialog closed without a button, or with any
                    // button other than YES, opens nothing.
                    val answer = GameErrorDialog(Launcher.mainStage, exitCode).showAndWait()
                    if (answer.isPresent && answer.get().buttonData == ButtonBar.ButtonData.YES) {
                        Launcher.showUriDocument(Log.logDir.toUri().toString())
                    }
                }
            }
        }
    }
}
