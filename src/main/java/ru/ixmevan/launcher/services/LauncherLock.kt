package ru.ixmevan.launcher.services

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/** One launcher at a time: an exclusive lock on a file in the working folder, held for the process. */
object LauncherLock {
    class AlreadyLaunchedException : Exception("The launcher is already running")

    private var lock: FileLock? = null

    fun lock() {
        val channel = FileChannel.open(Paths.get("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        lock = try {
            channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } ?: run {
            channel.close()
            throw AlreadyLaunchedException()
        }
    }
}
