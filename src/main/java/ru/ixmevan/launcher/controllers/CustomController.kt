package ru.ixmevan.launcher.controllers

import javafx.stage.Stage

/** A view's controller: loaded(stage) after the view is loaded, shown() once its window shows. */
abstract class CustomController {
    lateinit var stage: Stage

    open fun loaded(stage: Stage) {
        this.stage = stage
    }

    open fun shown() {
    }
}
