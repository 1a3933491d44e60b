/*
 * Reports a fatal error using plain Swing and then ends the process with status 1. showError looks
 * up the localized message, tries the system look and feel, and logs the error. With no throwable
 * it shows a simple message box; otherwise it shows a modal dialog with the stack trace in a
 * scrolling text area. Both windows are modal, so the call waits for the user to close them before
 * exiting, and it never returns normally.
 */
package ru.ixmevan.launcher.modals

import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.UIManager

import kotlin.system.exitProcess

import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.services.Log

object AwtErrorDialog {
    fun showError(message: String, t: Throwable?) {
        // The message argument is a localization key, not display text; the looked-up string is
        // what the log, the label and the message box all use.
        val messageLoc = Constants.I18n.string(message)

        try {
            // If setting the system look and feel fails, the error is ignored and Swing's default
            // look stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        }
        catch (_ : Exception) {
            // ignore
        }

        Log.err(t, messageLoc)

        val title = Constants.I18n.string("errorDialog.defaultMessage")

        if (t == null) {
            JOptionPane.showMessageDialog(null, messageLoc, title, JOptionPane.ERROR_MESSAGE)
        }
        else {
            // A null owner frame makes this a top-level modal dialog, so making it visible blocks
            // until the dialog is hidden or disposed.
            val dialog = JDialog(null as Frame?, title, true)
            dialog.layout = GridBagLayout()
            val gbc = GridBagConstraints()

            gbc.gridx = 0
            gbc.gridy = 0
            gbc.anchor = GridBagConstraints.WEST
            gbc.weightx = 1.0
            gbc.insets.set(10, 10, 10, 10)
            dialog.add(JLabel(messageLoc), gbc)

            dialog.setSize(500, 400)
            dialog.setLocationRelativeTo(null)

            gbc.gridy = 1
            gbc.fill = GridBagConstraints.BOTH
            gbc.weightx = 1.0
            gbc.weighty = 1.0
            gbc.insets.set(0, 10, 0, 10)

            val ta = JTextArea()
            ta.font = Font("Consolas", Font.PLAIN, 12)
            ta.text = t.stackTraceToString()

            val scroll = JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
            scroll.maximumSize = Dimension(400, 500)

            dialog.add(scroll, gbc)

            val ok = JButton(Constants.I18n.string("buttons.ok"))
            ok.addActionListener {
                dialog.isVisible = false
            }

            gbc.fill = GridBagConstraints.NONE
            gbc.anchor = GridBagConstraints.CENTER
            gbc.insets.set(10, 10, 10, 10)
            gbc.gridy = 2
            gbc.weightx = 0.0
            gbc.weighty = 0.0

            dialog.add(ok, gbc)

            dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE

            dialog.isVisible = true
        }

        exitProcess(1)
    }
}
