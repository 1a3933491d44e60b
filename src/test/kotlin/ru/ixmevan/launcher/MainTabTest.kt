/*
 * Drives the main window through its FXML view and controller on the FX thread against TestEnv's
 * local server. It follows DownloadService state and the play button. Each test opens a new game
 * base whose branch_main folder holds the game. tearDown clears the rate limit, points serverUrl
 * back at the test server and hides every window, so each test starts alone. awaitButton waiting
 * for an enabled button with a given label marks the end of each step.
 */
package ru.ixmevan.launcher

import java.nio.file.Files
import java.nio.file.Path

import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.Window

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import ru.ixmevan.launcher.TestEnv.fx
import ru.ixmevan.launcher.TestEnv.waitUntil
import ru.ixmevan.launcher.controllers.MainTabController
import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.helpers.Converters
import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.download.DownloadService
import ru.ixmevan.launcher.services.download.DownloadService.State
import ru.ixmevan.launcher.services.download.torrent.TorrentDownloader

/** The main window's jobs, through its own view and controller as MainApp joins them. */
class MainTabTest {
    private val server = TestEnv.server
    private lateinit var tab: MainTabController
    private lateinit var gameDir: Path

    /**
     * Paths relative to the branch folder; assertFilesMatchServer compares each byte for byte with
     * its server copy.
     */
    private val files = listOf("res/readme.txt", "res/maps/level1.rvmp", "res/big.dat", "lib/net.mod", "bin/game", "bin/game.dat")

    private fun openMainTab(base: Path = TestEnv.freshGameBase()) {
        Settings.gameDirPath = base
        // gameDir takes the MAIN branch's folder to be branch_main.
        gameDir = base.resolve("branch_main")
        // fx runs the block on the FX thread and returns its value; loaded, show and shown follow
        // MainApp.showView's order.
        tab = fx {
            val loader = FXMLLoader(Constants.View.MAIN, Constants.I18n.bundle)
            val stage = Stage().apply { scene = Scene(loader.load<Parent>()) }
            // Dialogs such as the game error dialog take Launcher.mainStage as owner, so it must
            // be this stage.
            Launcher.mainStage = stage
            loader.getController<MainTabController>().apply {
                loaded(stage)
                stage.show()
                shown()
            }
        }
    }

    private fun awaitState(vararg states: State, seconds: Long = 30) =
        waitUntil(seconds, "state ${states.toList()} (now ${DownloadService.state})") { DownloadService.state in states }

    private fun awaitButton(key: String) {
        val text = Constants.I18n.string(key)
        // The label alone is not enough, since the button can show it while still disabled.
        waitUntil(30, "button '$text'") { fx { tab.playButton.text == text && !tab.playButton.isDisable } }
    }

    private fun click() = fx { tab.playButton.fire() }

    /** Call on the FX thread. */
    private fun otherWindows() = Window.getWindows().filter { it.isShowing && it != tab.stage }

    /**
     * Sets the limit and applies it to the running torrent session; tearDown puts back 0.
     */
    private fun setRateLimit(kilobytesPerSecond: Int) {
        Settings.downloadRateLimitKbps = kilobytesPerSecond
        TorrentDownloader.updateDownloadSpeeds()
    }

    /**
     * The file path is the assertion message, so a mismatch names the file.
     */
    private fun assertFilesMatchServer() = files.forEach {
        assertArrayEquals(Files.readAllBytes(TestEnv.serverFile(it)), Files.readAllBytes(gameDir.resolve(it)), it)
    }

    private fun downloadAll() {
        openMainTab()
        awaitButton("view.mainTab.actionButton.download")
        click()
        awaitButton("view.mainTab.actionButton.play")
    }

    @AfterEach
    fun tearDown() {
        setRateLimit(0)
        Settings.serverUrl = "http://127.0.0.1:${server.port}"
        fx { Window.getWindows().toList().forEach { it.hide() } }
    }

    @Test
    fun `news show each post with its title or type name, the new badge and the relative time`() {
        openMainTab()
        waitUntil(what = "news") { fx { tab.news.children.size } == 3 }
        val posts = fx { tab.news.children.map { post -> listOf("#title", "#dateTime").map { (post.lookup(it) as Label).text } } }
        // The first post shows its title and a time relative to now; the second has no title, so
        // its type name shows.
        assertEquals(listOf("Update 1.1 is out", "2 hours ago"), posts[0])
        assertEquals("Information", posts[1][0])
        val badges = fx { tab.news.children.map { it.lookup("#latest-badge").isVisible } }
        // Only the newest of the three posts carries the new badge.
        assertEquals(listOf(true, false, false), badges)
    }

    @Test
    fun `file check deletes extra files and offers the size left to fetch`() {
        // stale sits in the branch's bin folder and is on no server list, so the check must delete
        // it.
        val stale = TestEnv.freshGameBase().resolve("branch_main/bin/stale.exe")
        Files.createDirectories(stale.parent)
        Files.writeString(stale, "old")
        // A save file beside bin, which the check must leave in place.
        val save = Files.createDirectories(stale.parent.resolveSibling("saves")).resolve("slot1")
        Files.writeString(save, "keep")
        // The common bundle, whole and current, is not fetched again.
        val current = listOf("res/readme.txt", "res/maps/level1.rvmp", "res/big.dat")
        for (file in current) {
            Files.createDirectories(stale.parent.resolveSibling(file).parent)
            Files.write(stale.parent.resolveSibling(file), Files.readAllBytes(TestEnv.serverFile(file)))
        }
        // Three parents up from bin/stale.exe is the base that holds branch_main.
        openMainTab(stale.parent.parent.parent)
        awaitButton("view.mainTab.actionButton.download")
        assertFalse(Files.exists(stale))
        assertTrue(Files.exists(save))
        // What is left is the server size of the three files not placed locally: lib/net.mod,
        // bin/game and bin/game.dat.
        val left = files.filter { it !in current }.sumOf { Files.size(TestEnv.serverFile(it)) }
        assertEquals(left, DownloadService.progressData.remainingBytes)
        assertEquals(Converters.readableSize(left), fx { tab.downloadedSizeLabel.text })
        assertEquals(Constants.I18n.string("view.mainTab.statusText.updateAvailable"), fx { tab.updateState.text })
    }

    @Test
    fun `download fetches every file from the web seeds and ends ready to play`() {
        downloadAll()
        assertFilesMatchServer()
        // GameService runs bin/game directly, so it must come out executable.
        assertTrue(Files.isExecutable(gameDir.resolve("bin/game")))
        assertTrue(Files.exists(gameDir.resolve(".resume.dat")))
        assertEquals(Constants.I18n.string("view.mainTab.statusText.ready"), fx { tab.updateState.text })
    }

    @Test
    fun `a paused download stays paused and continues after a new check from where it was`() {
        openMainTab()
        awaitButton("view.mainTab.actionButton.download")
        // At 30 KB/s the download lasts long enough to pause partway.
        setRateLimit(30)
        click()
        awaitButton("view.mainTab.actionButton.pauseUpdate")
        // Over 20,000 bytes done, so the check after the pause can show the work was kept.
        waitUntil(what = "some progress") { DownloadService.progressData.downloadedBytes > 20_000 }
        click()
        awaitButton("view.mainTab.actionButton.resumeUpdate")
        assertEquals(State.DOWNLOADING_PAUSED, DownloadService.state)
        val bytes = { files.sumOf { f -> gameDir.resolve(f).let { if (Files.exists(it)) Files.size(it) else 0L } } }
        val atPause = bytes()
        // At 30 KB/s, 1.5 s would add about 45 KB, so unchanged sizes show nothing is written
        // while paused.
        Thread.sleep(1500)
        assertEquals(atPause, bytes())

        // A new check, as after a restart, keeps what is done.
        DownloadService.checkForUpdates()
        awaitButton("view.mainTab.actionButton.download")
        val total = files.sumOf { Files.size(TestEnv.serverFile(it)) }
        // Remaining below total minus 20,000 shows bytes fetched before the pause count as done.
        assertTrue(DownloadService.progressData.remainingBytes < total - 20_000)
        setRateLimit(0)
        click()
        awaitButton("view.mainTab.actionButton.play")
        assertFilesMatchServer()
    }

    @Test
    fun `a torrent changed on the server during the download restarts it with the new files`() {
        // This server file is changed for the test and restored in finally.
        val changed = TestEnv.content.resolve("files/client/branch_main/modules/lib/net.mod")
        val before = Files.readAllBytes(changed)
        try {
            openMainTab()
            awaitButton("view.mainTab.actionButton.download")
            // Changing the file after the check makes the server's torrent differ from the one the
            // download starts with.
            Files.writeString(changed, "net module, version 2\n")
            // Slow enough that pieces still finish after the 10 s between two hash checks.
            setRateLimit(8)
            click()
            awaitButton("view.mainTab.actionButton.play")
            // Every file, including the new net.mod, must match the server at the end.
            assertFilesMatchServer()
        } finally {
            Files.write(changed, before)
        }
    }

    @Test
    fun `play hides the window while the game runs, reports its exit code and checks again`() {
        downloadAll()
        // The button reads play now, so this click starts the game.
        click()
        waitUntil(what = "window hidden") { !fx { tab.stage.isShowing } }
        // The stand-in game exits with GAME_EXIT_CODE, 3 in the test run.
        waitUntil(what = "game error dialog") { fx { otherWindows().isNotEmpty() } }
        val header = fx { (otherWindows().single().scene.root as DialogPane).headerText }
        // The header is the localized text with the exit code filled in.
        assertEquals(Constants.I18n.string("view.mainTab.game.fatalExitInfoText", 3), header)
        // With the dialog gone, the main window must show again and end ready to play.
        fx { otherWindows().forEach { it.hide() } }
        waitUntil(what = "window shown") { fx { tab.stage.isShowing } }
        awaitButton("view.mainTab.actionButton.play")
        // The game ran with the branch folder as working directory, so its game.log appears there.
        assertTrue(Files.readString(gameDir.resolve("game.log")).contains("game started"))
    }

    @Test
    fun `an unreachable server turns the status red with the error behind it, and the button retries`() {
        // Nothing listens on port 1, so both the file check and the news request fail to connect.
        Settings.serverUrl = "http://127.0.0.1:1"
        openMainTab()
        awaitButton("view.mainTab.actionButton.retry")
        assertEquals(State.ERROR, DownloadService.state)
        waitUntil(what = "red status") { fx { tab.updateState.textFill == Color.RED } }
        assertEquals(Constants.I18n.string("view.mainTab.statusText.errorInfo"), fx { tab.updateState.text })
        waitUntil(what = "news error dialog") { fx { otherWindows().isNotEmpty() } }
        fx { otherWindows().forEach { it.hide() } }
        // handle(null) runs the status label's click handler without an event; it opens the error
        // dialog for the stored failure.
        fx { tab.updateState.onMouseClicked.handle(null) }
        waitUntil(what = "error dialog") { fx { otherWindows().isNotEmpty() } }
        val trace = fx { (otherWindows().single().scene.root.lookup("#stackTrace") as javafx.scene.control.TextArea).text }
        assertTrue(trace.contains("ConnectException"), trace)
        fx { otherWindows().forEach { it.hide() } }

        Settings.serverUrl = "http://127.0.0.1:${server.port}"
        // With the right server back, the retry button reruns the check, and the status turns
        // white again.
        click()
        awaitButton("view.mainTab.actionButton.download")
        assertEquals(Color.WHITE, fx { tab.updateState.textFill })
    }
}
