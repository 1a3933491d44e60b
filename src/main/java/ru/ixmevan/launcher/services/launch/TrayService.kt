/*
 * Logs each toast text and, where the desktop has a system tray, also shows it as a tray
 * notification titled with the app title.
 */
package ru.ixmevan.launcher.services.launch

import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.services.Log

object TrayService {
    /** Null where the desktop has no tray. The image is a blank placeholder. */
    private val trayIcon: TrayIcon? by lazy {
        if (!SystemTray.isSupported()) {
            null
        } else {
            TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), Constants.I18n.string("app.title"))
                .also { SystemTray.getSystemTray().add(it) }
        }
    }

    fun displayInfoToast(text: String) {
        Log.msg("Toast: $text")
        trayIcon?.displayMessage(Constants.I18n.string("app.title"), text, TrayIcon.MessageType.INFO)
    }
}
