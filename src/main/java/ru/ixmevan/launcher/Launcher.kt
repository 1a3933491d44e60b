/*
 * Starts the launcher: main sets up logging, takes a single-instance lock, runs the stub check
 * unless skipped, loads settings and launches the JavaFX app, reporting startup failures in an AWT
 * dialog. The Launcher object holds shared coroutine scopes, a timer, the main stage and host
 * services, and mainStage must be set before showError runs.
 */
package ru.ixmevan.launcher

import java.util.Timer
import kotlin.system.exitProcess

import javafx.application.Application
import javafx.application.HostServices
import javafx.stage.Stage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.modals.AwtErrorDialog
import ru.ixmevan.launcher.modals.ErrorDialog
import ru.ixmevan.launcher.services.LauncherLock
import ru.ixmevan.launcher.services.Log
import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.upgrade.StubChecker

fun main(args: Array<String>) {
    Log.configureLogging()
    Log.msg("Starting launcher version " + Constants.App.VERSION)
    // Only the first argument counts, and no arguments leaves it false.
    skipUpdate = args.isNotEmpty() && args[0] == "-skipUpdate"
    try {
        Thread.sleep(300)
        LauncherLock.lock()
        if (!skipUpdate) {
            StubChecker.check(args)
        }
        System.setProperty("prism.lcdtext", "false")
        Settings.load()
        Application.launch(MainApp::class.java)
    } catch (e: LauncherLock.AlreadyLaunchedException) {
        AwtErrorDialog.showError("app.error.alreadyStarted", null)
    } catch (t: Throwable) {
        AwtErrorDialog.showError("app.error.failedToStart", t)
    }
}

var skipUpdate: Boolean = false

object Launcher {
    val scopeFX = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)
    val scopeIO = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A daemon timer thread does not keep the JVM alive.
     */
    val timer = Timer("launcher-timer", true)

    /** The main window, owner of the error dialogs; MainApp sets it. */
    lateinit var mainStage: Stage
    internal var hostServices: HostServices? = null

    /**
     * Logs on the caller's thread, then shows the dialog on the FX thread; with exit true, the
     * process ends with status 1 only after the dialog closes.
     */
    fun showError(message: String = "errorDialog.defaultMessage", error: Throwable? = null, exit: Boolean = false) {
        Log.err(error, message)
        scopeFX.launch {
            ErrorDialog(mainStage, Constants.I18n.string(message), error, ErrorDialog.Type.NOTIFICATION).showAndWait()
            if (exit) {
                exitProcess(1)
            }
        }
    }

    fun showUriDocument(uri: String) {
        // Does nothing while hostServices is null.
        hostServices?.showDocument(uri)
    }
}
