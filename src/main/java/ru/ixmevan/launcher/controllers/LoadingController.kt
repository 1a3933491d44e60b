/*
 * Drives the loading view's header and bar; each setter posts its change to the FX scope, so the
 * update check can call it from an IO thread.
 */
package ru.ixmevan.launcher.controllers

import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar

import kotlinx.coroutines.launch

import ru.ixmevan.launcher.Launcher
import ru.ixmevan.launcher.helpers.Constants.I18n

/** The loading window's view; both setters may be called from any thread. */
class LoadingController : CustomController() {
    @FXML
    lateinit var header: Label

    @FXML
    lateinit var progress: ProgressBar

    fun setHeader(key: String) {
        Launcher.scopeFX.launch { header.text = I18n.string(key) }
    }

    fun setProgress(value: Double) {
        // A share done lies in 0..1; a negative value gives an indeterminate ProgressBar.
        Launcher.scopeFX.launch { progress.progress = value }
    }
}
