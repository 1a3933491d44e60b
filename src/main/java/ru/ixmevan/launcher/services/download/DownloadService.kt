/*
 * Coordinates the game client update lifecycle: it holds the current State, owns the active
 * Downloader and passes the service's events to it. A listener registered at startup stores every
 * value published on onStateChange. onError logs and switches to ERROR. checkForUpdates stops any
 * current downloader, then verifies with a fresh TorrentDownloader after an optional migration of
 * old files. pause and resume need a downloader and a matching current state. A timer publishes
 * progress every second while downloading or checking files.
 */
package ru.ixmevan.launcher.services.download

import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import ru.ixmevan.launcher.Launcher
import ru.ixmevan.launcher.helpers.Event1
import ru.ixmevan.launcher.services.Log
import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.download.torrent.TorrentDownloader

object DownloadService {
  const val DL_UPDATE_PERIOD_MS = 1000L

  enum class State {
    READY,
    VERIFYING,      // Check all files ( downloader(s) specific logic )
    CHECKING_FILES,
    UPDATE_PENDING,
    DOWNLOADING,
    DOWNLOADING_PAUSED,
    FINISHED,
    ERROR,
  }

  class DownloadProgressData(
    val downloadedBytes: Long,
    val totalBytes: Long
  ) {
    operator fun plus(other: DownloadProgressData) =
      DownloadProgressData(downloadedBytes + other.downloadedBytes, totalBytes + other.totalBytes)

    val remainingBytes get() = totalBytes - downloadedBytes
  }

  /**
   * Starts as UPDATE_PENDING until stop or verify publishes another state.
   */
  private val stateRef = AtomicReference(State.UPDATE_PENDING)
  private val timerTask: TimerTask
  internal var downloader: Downloader? = null

  val progressUpdate = Event1<DownloadProgressData>()
  val onStateChange = Event1<State>()
  var onError = Event1<Throwable>()

  val state: State
    get() = stateRef.get()

  /**
   * Throws if no downloader exists, such as before verify or after stop.
   */
  val progressData: DownloadProgressData
    get() = downloader!!.progress

  init {
    onStateChange += { stateRef.set(it) }

    onError += {
      Log.err(it, "Update service error")
      onStateChange(State.ERROR)
    }

    // Periodically publish progress while files are being downloaded or checked
    timerTask = object : TimerTask() {
      override fun run() {
        with(stateRef.get()) {
          if (this == State.DOWNLOADING || this == State.CHECKING_FILES) {
            progressUpdate(downloader!!.progress)
          }
        }
      }
    }
    Launcher.timer.scheduleAtFixedRate(timerTask, 0L, DL_UPDATE_PERIOD_MS)
  }

  fun checkForUpdates(): Deferred<Unit> = Launcher.scopeIO.async {
    stop().await()
    verify().await()
  }

  fun pause(): Deferred<Unit> = Launcher.scopeIO.async {
    // If the state is not DOWNLOADING, check throws and the downloader is never paused.
    changeState(State.DOWNLOADING_PAUSED, State.DOWNLOADING)
    downloader!!.pause()
  }

  fun resume(): Deferred<Unit> = Launcher.scopeIO.async {
    // UPDATE_PENDING is also accepted; verify leaves that state when its check returns false, so
    // this call starts the download.
    changeState(State.DOWNLOADING, State.DOWNLOADING_PAUSED, State.UPDATE_PENDING)
    downloader!!.resume()
  }

  fun stop(): Deferred<Unit> = Launcher.scopeIO.async {
    try {
      onStateChange(State.VERIFYING)
      downloader?.stop()
      downloader = null
    } catch (t: Throwable) {
      onError(t)
      // Rethrown so the Deferred fails, and checkForUpdates then skips verify.
      throw t
    }
  }

  internal fun verify(): Deferred<Unit> = Launcher.scopeIO.async {
    onStateChange(State.VERIFYING)

    downloader = TorrentDownloader(onStateChange, onError)

    // Migration failures are only logged, and join makes verification wait for the migration to
    // end.
    Launcher.scopeIO.launch {
      try {
        if (MigrationHelper.shouldMigrate())
          MigrationHelper.migrate()
      } catch (t: Throwable) {
        Log.err(t, "Failed to migrate old game files")
      }
    }.join()

    if (downloader!!.verify(Settings.clientBranch, Settings.currentGameDirPath).await()) {
      onStateChange(State.READY)
    } else {
      onStateChange(State.UPDATE_PENDING)
    }
  }

  internal fun changeState(newState: State, vararg validStates: State) {
    // A state that does not allow the change is kept, and check throws before anything is published.
    val prevState = stateRef.get()
    check(validStates.any { it == prevState }) { "Invalid state: $prevState" }
    onStateChange(newState)
  }
}
