/*
 * Defines what a download backend must provide to DownloadService: state, error and byte-progress
 * events, verification of a branch in a directory, and transfer control.
 */
package ru.ixmevan.launcher.services.download

import java.nio.file.Path

import kotlinx.coroutines.Deferred

import ru.ixmevan.launcher.helpers.Event1

abstract class Downloader {
  abstract val onDownloadState: Event1<DownloadService.State>
  abstract val onError: Event1<Throwable>
  abstract val progress: DownloadService.DownloadProgressData

  abstract fun verify(branch: ClientBranch, gameDirPath: Path): Deferred<Boolean>

  abstract fun resume()
  abstract fun pause()
  abstract fun stop()
}
