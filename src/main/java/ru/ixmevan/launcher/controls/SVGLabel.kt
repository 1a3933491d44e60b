package ru.ixmevan.launcher.controls

import javafx.scene.control.Label
import javafx.scene.shape.SVGPath

/** A label whose graphic is an SVG path, set from FXML as svg="M0 0 ...". */
class SVGLabel : Label() {
    var svg: String = ""
        set(value) {
            field = value
            graphic = SVGPath().apply {
                content = value
                styleClass.add("svg-icon")
            }
        }
}
