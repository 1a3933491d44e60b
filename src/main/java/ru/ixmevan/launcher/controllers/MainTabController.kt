/*
 * Keeps the launcher's main tab in step with the download service. It shows each download state on
 * the status label, progress bar, size and speed texts and the action button, and turns button
 * clicks into pause, resume, update-check or game-launch actions. Once loaded subscribes
 * onStateChanged, onProgressUpdate and onError, each handler moves onto Launcher.scopeFX before it
 * touches any node. shown renders news and starts an update check. The play flow waits on a fresh
 * check and starts the game only when the state ends at READY.
 */
package ru.ixmevan.launcher.controllers

import java.util.Locale

import javafx.fxml.FXML
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Labeled
import javafx.scene.control.ProgressBar
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import javafx.scene.text.Text
import javafx.stage.Stage

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.ixmevan.launcher.Launcher
import ru.ixmevan.launcher.controls.SVGLabel
import ru.ixmevan.launcher.helpers.Constants.I18n
import ru.ixmevan.launcher.helpers.Converters
import ru.ixmevan.launcher.helpers.JfxUtil
import ru.ixmevan.launcher.services.download.DownloadService
import ru.ixmevan.launcher.services.launch.GameService
import ru.ixmevan.launcher.services.launch.TrayService
import ru.ixmevan.launcher.services.news.NewsService

class MainTabController : CustomController() {

    @FXML
    lateinit var playersLabel: SVGLabel

    @FXML
    lateinit var playersOnline: Text

    @FXML
    lateinit var updateState: SVGLabel

    @FXML
    lateinit var downloadedSizeLabel: Text

    @FXML
    lateinit var downloadSpeedLabel: Text

    @FXML
    lateinit var updateProgressBar: ProgressBar

    @FXML
    lateinit var playButton: Button

    @FXML
    lateinit var news: HBox

    /**
     * Byte count seen at the previous progress update. onProgressUpdate subtracts it to get the
     * bytes for one period. Entering DOWNLOADING resets it to the service's current count, so the
     * first reading after a resume does not count bytes fetched earlier.
     */
    private var lastDownloadedBytes = 0L

    override fun loaded(stage: Stage) {
        super.loaded(stage)
        // Shows the VERIFYING layout before subscribing: an indeterminate bar and a disabled play
        // button until the service reports a real state.
        onStateChanged(DownloadService.State.VERIFYING)

        // Listeners are added with += on each call to loaded, and nothing in this class removes
        // them.
        DownloadService.onStateChange += this::onStateChanged
        DownloadService.progressUpdate += this::onProgressUpdate
        DownloadService.onError += this::onError
    }

    override fun shown() {
        super.shown()
        NewsService.render(news)

        // A new update check runs every time the tab is shown, after the news is rendered.
        checkForUpdates()
    }

    /**
     * Clears the error look that onError puts on the status label, then runs the service check on
     * the IO scope. Any throwable from the check goes to the onError listeners instead of
     * propagating, so callers can join the returned job without catching.
     */
    private fun checkForUpdates(): Job {
        Launcher.scopeFX.launch {
            // Removes the hand cursor and the click handler left by an earlier error, so a stale
            // error is no longer clickable.
            updateState.cursor = null
            updateState.setOnMouseClicked(null)
            updateState.textFill = Color.WHITE
        }
        return JfxUtil.handleJob({
            Launcher.scopeIO.async {
                try {
                    DownloadService.checkForUpdates().await()
                } catch (ex: Throwable) {
                    DownloadService.onError.invoke(ex)
                }
            }
        })
    }

    @Suppress("unused") // for fxml
    @FXML
    fun checkForUpdatesInline() {
        checkForUpdates()
    }

    @FXML
    fun playButton_Click() = Launcher.scopeFX.launch {
        try {
            playButtonClick0()
        } catch (ex: Throwable) {
            Launcher.showError(error = ex)
            playButton.isDisable = false
        }
    }

    private suspend fun playButtonClick0() {
        // Disabled up front so repeated clicks cannot start a second action while this one
        // suspends. Branches that return early leave the button disabled, and onStateChanged sets
        // the enabled flag again when the state moves.
        playButton.isDisable = true
        when (val state = DownloadService.state) {
            // Nothing to do while the service is verifying or checking files; the button stays
            // disabled.
            DownloadService.State.VERIFYING, DownloadService.State.CHECKING_FILES -> return
            DownloadService.State.UPDATE_PENDING -> {
                JfxUtil.handleJob({ DownloadService.resume() })
                return
            }
            DownloadService.State.DOWNLOADING -> {
                JfxUtil.handleJob({ DownloadService.pause() })
                return
            }
            DownloadService.State.DOWNLOADING_PAUSED -> {
                JfxUtil.handleJob({ DownloadService.resume() })
                return
            }
            // Play and retry both start with a fresh update check, and ERROR first waits two
            // seconds. The game starts only if the check leaves READY. For example, if the check
            // finds new files, the state becomes UPDATE_PENDING, the button is enabled again and
            // onStateChanged labels it for download.
            DownloadService.State.READY, DownloadService.State.FINISHED, DownloadService.State.ERROR -> {
                if (state == DownloadService.State.ERROR) {
                    delay(2.seconds)
                }
                checkForUpdates().join()
                if (DownloadService.state != DownloadService.State.READY) {
                    playButton.isDisable = false
                    return
                }
                playButton.text = I18n.string("view.mainTab.actionButton.playing")
                playButton.isDisable = true
                val launchJob = GameService.startGame()

                // The window stays hidden until the launch job completes. Then it is shown again
                // and checked once more, so the tab reflects the files as they are after the game
                // exits.
                stage.hide()
                launchJob.join()
                stage.show()
                checkForUpdates().join()
            }
        }
        // Only the game-launch path reaches this line.
        playButton.isDisable = false
    }

    @FXML
    private fun onError(error: Throwable) = Launcher.scopeFX.launch {
        updateState.textFill = Color.RED
        updateState.text = I18n.string("view.mainTab.statusText.errorInfo")
        updateState.cursor = Cursor.HAND
        updateState.setOnMouseClicked { Launcher.showError(error = error, exit = false) }
    }

    @FXML
    private fun onProgressUpdate(data: DownloadService.DownloadProgressData) = Launcher.scopeFX.launch {
        val state = DownloadService.state
        // Progress events that arrive outside DOWNLOADING or CHECKING_FILES are ignored, for
        // example ones that land after a pause.
        if (state != DownloadService.State.DOWNLOADING
                && state != DownloadService.State.CHECKING_FILES) {
            return@launch
        }

        val deltaBytes = data.downloadedBytes - lastDownloadedBytes
        // Treats the gap between updates as exactly DL_UPDATE_PERIOD_MS. For example, 512000 new
        // bytes over a 500 ms period gives 512000 / 500 * 1000 = 1024000 bytes per second.
        val bps = deltaBytes.toDouble() / DownloadService.DL_UPDATE_PERIOD_MS * 1000.0
        lastDownloadedBytes = data.downloadedBytes

        // A totalBytes of zero or less shows 0 instead of dividing by zero.
        updateProgressBar.progress =
                if (data.totalBytes > 0) {
                    data.downloadedBytes.toDouble() / data.totalBytes.toDouble()
                } else {
                    0.0
                }

        // Locale.ROOT keeps the decimal point fixed. For example, a progress of 0.4567 is printed
        // after the size as "45.67%".
        downloadedSizeLabel.text = String.format(
                Locale.ROOT,
                "%s %.2f%%",
                Converters.readableSize(data.downloadedBytes),
                updateProgressBar.progress * 100)
        downloadSpeedLabel.text = I18n.string(
                "view.mainTab.downloadSpeedFormat", Converters.readableSize(bps.toLong()))
    }

    @FXML
    private fun onStateChanged(state: DownloadService.State) = Launcher.scopeFX.launch {
        when (state) {
            DownloadService.State.VERIFYING -> {
                // A negative progress puts the JavaFX ProgressBar into indeterminate mode.
                updateProgressBar.progress = -1.0
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.fileCheck")
                // With no text argument, the node's current text goes back through I18n.string.
                // Only visibility changes here.
                changeNodeState(downloadedSizeLabel, visible = false)
                changeNodeState(downloadSpeedLabel, visible = false)
                changeNodeState(updateProgressBar, visible = true)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.play",
                        enabled = false)
            }
            DownloadService.State.CHECKING_FILES -> {
                updateProgressBar.progress = -1.0
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.fileCheck")
                changeNodeState(downloadedSizeLabel, text = "", visible = true)
                changeNodeState(downloadSpeedLabel, visible = false)
                changeNodeState(updateProgressBar, visible = true)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.play",
                        enabled = false)
            }
            DownloadService.State.UPDATE_PENDING -> {
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.updateAvailable")
                // Before a download starts, the size label shows how many bytes remain to fetch.
                changeNodeState(downloadedSizeLabel,
                        text = Converters.readableSize(
                                DownloadService.progressData.remainingBytes),
                        visible = true)
                changeNodeState(downloadSpeedLabel, visible = false)
                changeNodeState(updateProgressBar, visible = false)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.download",
                        enabled = true)
            }
            DownloadService.State.DOWNLOADING -> {
                // Sets the speed baseline to the bytes already downloaded, so the first speed
                // reading after entering this state counts only new bytes.
                lastDownloadedBytes = DownloadService.progressData.downloadedBytes
                updateProgressBar.progress = -1.0
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.downloadingFiles")
                changeNodeState(downloadedSizeLabel, visible = true)
                changeNodeState(downloadSpeedLabel, visible = true)
                changeNodeState(updateProgressBar, visible = true)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.pauseUpdate",
                        enabled = true)
            }
            DownloadService.State.DOWNLOADING_PAUSED -> {
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.downloadingFilesPaused"
                )
                changeNodeState(downloadedSizeLabel, visible = true)
                changeNodeState(downloadSpeedLabel, visible = false)
                changeNodeState(updateProgressBar, visible = true)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.resumeUpdate",
                        enabled = true
                )
            }
            DownloadService.State.READY, DownloadService.State.FINISHED -> {
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.ready")
                changeNodeState(downloadedSizeLabel, visible = false)
                changeNodeState(downloadSpeedLabel, visible = false)
                changeNodeState(updateProgressBar, visible = false)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.play",
                        enabled = true)
                // The toast appears only for FINISHED, not READY, so a plain check that finds
                // nothing to do does not trigger it.
                if (state == DownloadService.State.FINISHED) {
                    TrayService.displayInfoToast(I18n.string(
                            "view.mainTab.downloadingFinishedToastText"))
                }
            }
            DownloadService.State.ERROR -> {
                changeNodeState(
                        updateState,
                        "view.mainTab.statusText.error")
                changeNodeState(downloadedSizeLabel, visible = false)
                changeNodeState(downloadSpeedLabel, visible = false)
                changeNodeState(updateProgressBar, visible = false)

                changeNodeState(
                        playButton,
                        "view.mainTab.actionButton.retry",
                        enabled = true)
            }
        }
    }

    /**
     * Text and Labeled each carry a text property without a shared type, so each is checked on its
     * own. Any other node gives an empty string.
     */
    private fun getNodeText(instance: Node): String {
        return if (instance is Text) {
            instance.text
        } else if (instance is Labeled) {
            instance.text
        } else {
            ""
        }
    }

    /**
     * The default text is taken from the node when the call is made. Only Text and Labeled nodes
     * get their text set, through I18n.string. Other nodes, such as the ProgressBar, only have
     * their visibility and disabled state changed.
     */
    private fun changeNodeState(
            instance: Node,
            text: String = getNodeText(instance),
            visible: Boolean = true,
            enabled: Boolean = true) {

        when (instance) {
            is Text -> {
                instance.text = I18n.string(text)
            }
            is Labeled -> {
                instance.text = I18n.string(text)
            }
        }
        instance.isVisible = visible
        // enabled is the inverse of JavaFX's isDisable flag.
        instance.isDisable = !enabled
    }

}
