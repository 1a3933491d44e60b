package ru.ixmevan.launcher.helpers

import javafx.scene.Node
import javafx.scene.control.Dialog
import javafx.stage.Stage

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ixmevan.launcher.Launcher

object JfxUtil {
    /** Awaits the job on the FX scope; a failure goes to the error dialog. */
    fun handleJob(block: () -> Deferred<*>): Job = Launcher.scopeFX.launch {
        try {
            block().await()
        } catch (t: Throwable) {
            Launcher.showError(error = t)
        }
    }

    /** Dragging the node moves the window: the owner stage, or else the dialog. */
    fun draggableStage(node: Node, owner: Stage?, dialog: Dialog<*>?) {
        var dx = 0.0
        var dy = 0.0
        node.setOnMousePressed {
            dx = it.screenX - (owner?.x ?: dialog!!.x)
            dy = it.screenY - (owner?.y ?: dialog!!.y)
        }
        node.setOnMouseDragged {
            if (owner != null) {
                owner.x = it.screenX - dx
                owner.y = it.screenY - dy
            } else if (dialog != null) {
                dialog.x = it.screenX - dx
                dialog.y = it.screenY - dy
            }
        }
    }
}
