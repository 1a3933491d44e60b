/*
 * Renders a Boolean as a localized yes or no label for JavaFX controls.
 */
package ru.ixmevan.launcher.helpers

import javafx.util.StringConverter

object UseAltServerConverter : StringConverter<Boolean> () {
    /**
     * Null and false both show the no label.
     */
    override fun toString(item: Boolean?): String = if (item == true) Constants.I18n.string("buttons.yes") else Constants.I18n.string("buttons.no")
    override fun fromString(string: String?): Boolean = false
}
