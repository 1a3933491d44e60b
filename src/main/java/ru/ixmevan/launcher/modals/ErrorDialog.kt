/*
 * Builds a styled JavaFX error alert that shows a message and a stack trace, with buttons chosen
 * by the dialog type. The shared button types are created once from localized labels, so callers
 * can compare the result of showAndWait against them. The constructor sets the window's modality
 * and style and loads the error view into the dialog pane. It then fills that view's stack trace
 * area.
 */
package ru.ixmevan.launcher.modals

import javafx.fxml.FXMLLoader
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.scene.control.TextArea
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle

import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.helpers.JfxUtil

val BUTTON_OK: ButtonType = ButtonType(Constants.I18n.string("buttons.ok"), ButtonData.OK_DONE)
val BUTTON_RETRY: ButtonType = ButtonType(Constants.I18n.string("buttons.retry"), ButtonData.OK_DONE)
val BUTTON_CANCEL: ButtonType = ButtonType(Constants.I18n.string("buttons.cancel"), ButtonData.CANCEL_CLOSE)
val BUTTON_EXIT: ButtonType = ButtonType(Constants.I18n.string("buttons.exit"), ButtonData.CANCEL_CLOSE)

class ErrorDialog (parent: Stage, message: String, exception: Throwable?, type: Type) : Alert(AlertType.ERROR) {

    enum class Type {
        NOTIFICATION, RETRY_EXIT, RETRY_CANCEL;

        fun canRetry(): Boolean {
            // Both retry variants return true; NOTIFICATION, which only offers OK, returns false.
            return this == RETRY_EXIT || this == RETRY_CANCEL
        }
    }

    init {
        title = message
        headerText = message
        width = 500.0
        height = 400.0

        initModality(Modality.APPLICATION_MODAL)
        initStyle(StageStyle.TRANSPARENT)
        initOwner(parent)

        initButtons(type)
        
        dialogPane.apply { 
            // Clearing the scene fill lets the transparent stage show only the pane's styled
            // shape.
            scene.fill = null
            stylesheets.add(Constants.Styles.root.toString())
            content = FXMLLoader(Constants.View.ERROR, Constants.I18n.bundle).load()
            styleClass.addAll("modal", "rounded-window", "draggable-window", "error-dialog")
                      
            JfxUtil.draggableStage(this, owner = null, this@ErrorDialog)
        } 
        
        // The loaded view must contain a TextArea with the id stackTrace, or this cast fails.
        val stackTrace = dialogPane.lookup("#stackTrace") as TextArea
        // A null exception gets a localized placeholder text instead of a stack trace.
        val s = exception?.stackTraceToString() ?: Constants.I18n.string("errorDialog.unknownStackTraceText")
        
        stackTrace.apply { 
            text = s
        }
    }
    
    private fun initButtons(type: Type) {
        when(type) {
            Type.NOTIFICATION -> buttonTypes.setAll(BUTTON_OK)
            Type.RETRY_EXIT -> buttonTypes.setAll(BUTTON_RETRY, BUTTON_EXIT)
            Type.RETRY_CANCEL -> buttonTypes.setAll(BUTTON_RETRY, BUTTON_CANCEL)
        }    
    }
}
