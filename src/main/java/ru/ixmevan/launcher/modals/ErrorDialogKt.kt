@file:JvmName("ErrorDialogKt")

package ru.ixmevan.launcher.modals

import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType

import ru.ixmevan.launcher.helpers.Constants

val BUTTON_OK: ButtonType = ButtonType(Constants.I18n.string("buttons.ok"), ButtonData.OK_DONE)
val BUTTON_RETRY: ButtonType = ButtonType(Constants.I18n.string("buttons.retry"), ButtonData.OK_DONE)
val BUTTON_CANCEL: ButtonType = ButtonType(Constants.I18n.string("buttons.cancel"), ButtonData.CANCEL_CLOSE)
val BUTTON_EXIT: ButtonType = ButtonType(Constants.I18n.string("buttons.exit"), ButtonData.CANCEL_CLOSE)
