/*
 * Stand-in for jlibtorrent's alert classes (com.frostwire.jlibtorrent.alerts): only the types and
 * members the launcher reads. The engine in Engine.kt posts them. See README, "Stand-ins".
 */
package com.frostwire.jlibtorrent.alerts

import com.frostwire.jlibtorrent.ErrorCode
import com.frostwire.jlibtorrent.Operation
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.swig.save_resume_data_alert

enum class AlertType {
    ADD_TORRENT, TORRENT_RESUMED, TORRENT_PAUSED, TORRENT_CHECKED, TORRENT_FINISHED, SAVE_RESUME_DATA,
    PIECE_FINISHED, FILE_ERROR, PEER_ERROR, TRACKER_ERROR, TORRENT_LOG, LOG
}

/**
 * Holds only a type and a payload; jlibtorrent's alerts also give a message, a category and a time
 * stamp.
 */
open class Alert<T>(private val type: AlertType, private val swig: T) {
    fun type() = type
    fun swig() = swig
    override fun toString() = type.name
}

open class TorrentAlert<T>(type: AlertType, private val handle: TorrentHandle, swig: T) : Alert<T>(type, swig) {
    fun handle() = handle
    override fun toString() = "${type()} ${handle.infoHash().toHex()}"
}

class SaveResumeDataAlert(handle: TorrentHandle, swig: save_resume_data_alert) :
    TorrentAlert<save_resume_data_alert>(AlertType.SAVE_RESUME_DATA, handle, swig)

class FileErrorAlert(
    handle: TorrentHandle,
    private val filename: String,
    private val operation: Operation,
    private val error: ErrorCode
) : TorrentAlert<Unit>(AlertType.FILE_ERROR, handle, Unit) {
    fun filename() = filename
    fun operation() = operation
    fun error() = error
}
