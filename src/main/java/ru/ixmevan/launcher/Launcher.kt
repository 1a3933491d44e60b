package ru.ixmevan.launcher

import javafx.application.Application
import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.modals.AwtErrorDialog
import ru.ixmevan.launcher.services.LauncherLock
import ru.ixmevan.launcher.services.Log
import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.upgrade.StubChecker

fun main(args: Array<String>) {
    Log.configureLogging()
    Log.msg("Starting launcher version " + Constants.App.VERSION)
    // Only the first argument is checked for the flag.
    skipUpdate = args.isNotEmpty() && args[0] == "-skipUpdate"
    try {
        Thread.sleep(300)
        LauncherLock.lock()
        if (!skipUpdate) {
            StubChecker.check(args)
        }
        // Must be set before Application.launch, which starts the JavaFX toolkit.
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
