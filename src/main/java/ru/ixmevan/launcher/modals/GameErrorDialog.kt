/*
 * Builds a styled, draggable JavaFX alert that reports how the game process ended, with its text
 * and buttons chosen by the exit code.
 */
package ru.ixmevan.launcher.modals

import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle

import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.helpers.JfxUtil
import ru.ixmevan.launcher.services.Log

class GameErrorDialog(parent: Stage, exitCode: Int) : Alert(AlertType.ERROR) {
    init {
        width = 700.0

        initModality(Modality.APPLICATION_MODAL)
        initStyle(StageStyle.TRANSPARENT)
        initOwner(parent)

        dialogPane.apply {
            JfxUtil.draggableStage(this, owner = null, this@GameErrorDialog)
            scene.fill = null
            stylesheets.add(Constants.Styles.root.toString())
            styleClass.addAll("modal", "rounded-window", "draggable-window", "game-error-dialog")
        }

        title = Constants.I18n.string("errorDialog.defaultMessage")

        // Exit code -1337 takes the outdated-files branch, which only logs a note and offers OK,
        // with no header.
        if (exitCode == -1337) {
            Log.msg("Files are outdated")
            contentText = Constants.I18n.string("view.mainTab.game.filesOutdatedText")
            buttonTypes.setAll(ButtonType(Constants.I18n.string("buttons.ok"), ButtonBar.ButtonData.OK_DONE))
        }
        else {
            // The exit code fills both placeholders of the localized header text.
            val header = Constants.I18n.string("view.mainTab.game.fatalExitInfoText", exitCode, exitCode)
            val message = Constants.I18n.string("view.mainTab.game.fatalExitCreateReportQuestionText")

            // The header and the question go to the log as one error entry, joined by CRLF.
            Log.err("$header\r\n $message")

            headerText = header
            contentText = message

            // The YES and NO button data let the caller tell the create-report choice apart from
            // cancel in the dialog's result.
            buttonTypes.setAll(
                ButtonType(Constants.I18n.string("view.mainTab.game.fatalExitCreateButtonText"), ButtonBar.ButtonData.YES),
                ButtonType(Constants.I18n.string("buttons.cancel"), ButtonBar.ButtonData.NO)
            )
        }
    }
}
