/*
 * Starts the JavaFX window: it stores the stage and host services on Launcher, then either opens
 * the main view at once or shows the loading view while the launcher's own update check runs on
 * the IO scope. After the check, the main view is loaded back on the FX scope. showView is the one
 * path to every view. It loads the FXML with the i18n bundle and adds the root stylesheet. It then
 * calls the controller's loaded before stage.show and shown after it, so a controller has its
 * stage before anything is drawn.
 */
package ru.ixmevan.launcher

import javafx.application.Application
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.stage.Stage

import kotlin.system.exitProcess

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.ixmevan.launcher.controllers.CustomController
import ru.ixmevan.launcher.controllers.LoadingController
import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.services.upgrade.LauncherBundlerService
import ru.ixmevan.launcher.services.upgrade.StubChecker

class MainApp : Application() {
    override fun start(stage: Stage) {
        Launcher.mainStage = stage
        Launcher.hostServices = hostServices
        // The window hides while the game runs, so closing it is what ends the launcher.
        Platform.setImplicitExit(false)
        // Closing the window ends the whole process with code 0, cutting off any coroutine still
        // running on either scope.
        stage.setOnCloseRequest { exitProcess(0) }
        stage.title = Constants.I18n.string("app.title")

        val jar = StubChecker.currentJarPath()
        // A null jar means a run from class folders, where there is no launcher jar to update;
        // skipUpdate skips the check as well.
        if (jar == null || skipUpdate) {
            showView<CustomController>(stage, Constants.View.MAIN)
            return
        }
        val loading = showView<LoadingController>(stage, Constants.View.LOADING)
        Launcher.scopeIO.launch {
            try {
                LauncherBundlerService.checkForUpdates(loading, jar)
                // showView touches the stage, so it cannot run on the IO thread that ran the
                // check.
                withContext(Launcher.scopeFX.coroutineContext) {
                    showView<CustomController>(stage, Constants.View.MAIN)
                }
            } catch (t: Throwable) {
                // A failure in the check or in loading the main view ends in the error dialog with
                // exit = true.
                Launcher.showError("app.error.failedToStart", t, exit = true)
            }
        }
    }

    private fun <T : CustomController> showView(stage: Stage, view: java.net.URL): T {
        val loader = FXMLLoader(view, Constants.I18n.bundle)
        val root = loader.load<Parent>()
        stage.scene = Scene(root).apply { stylesheets.add(Constants.Styles.root.toString()) }
        // The FXML's controller must be a T.
        val controller = loader.getController<T>()
        controller.loaded(stage)
        stage.show()
        controller.shown()
        return controller
    }
}
