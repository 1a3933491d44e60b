/*
 * Stand-in engine behind the jlibtorrent stand-in: what libtorrent 1.2 does for the launcher's
 * torrents, done plainly. Each torrent checks its files against the piece hashes, then fetches missing
 * pieces from its HTTP url seeds with Range requests and writes the wanted files at their (renamed)
 * paths; alerts go to the listeners on the session's own thread. No peer-to-peer. See README.
 */
package com.frostwire.jlibtorrent

import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.AlertType
import com.frostwire.jlibtorrent.alerts.FileErrorAlert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert
import com.frostwire.jlibtorrent.alerts.TorrentAlert
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.save_resume_data_alert
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.torrent_handle
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.BitSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.max
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request

internal class Engine(val settings: settings_pack) {
    val listeners = CopyOnWriteArrayList<AlertListener>()
    val http = OkHttpClient()
    private val tasks = CopyOnWriteArrayList<TorrentTask>()
    private val alerts = Executors.newSingleThreadExecutor { Thread(it, "jlibtorrent-alerts").apply { isDaemon = true } }
    private var nextReadNanos = 0L

    fun post(alert: Alert<*>): Future<*> = alerts.submit {
        for (listener in listeners) {
            val types = listener.types()
            if (types == null || alert.type().ordinal in types) listener.alert(alert)
        }
    }

    fun add(params: add_torrent_params): torrent_handle {
        requireNotNull(params.ti) { "no torrent info" }
        // A second add of the same torrent fails here and session.add_torrent reports it as an
        // error. libtorrent gives back the handle of the torrent already in the session unless the
        // duplicate_is_error flag is set, and it can also add a torrent by info hash alone, where
        // this stub needs a torrent info.
        require(find(params.ti!!.infoHash()) == null) { "torrent already in session" }
        val task = TorrentTask(this, params)
        tasks += task
        post(TorrentAlert(AlertType.ADD_TORRENT, task.publicHandle, Unit))
        task.start()
        return task.handle
    }

    /**
     * No torrent removed alert is posted here; only the handle turns invalid. libtorrent posts a
     * torrent_removed_alert when a torrent is removed.
     */
    fun remove(task: TorrentTask) {
        tasks.remove(task)
        task.remove()
    }

    fun find(infoHash: Sha1Hash) = tasks.firstOrNull { it.infoHash == infoHash }
    fun torrents(): List<TorrentTask> = tasks.toList()

    /** Sleeps so that all torrents together read at most download_rate_limit bytes a second (0: no limit). */
    fun throttle(bytes: Int) {
        val limit = settings.get_int(settings_pack.int_types.download_rate_limit.swigValue())
        if (limit <= 0) return
        val waitNanos = synchronized(this) {
            val now = System.nanoTime()
            val start = max(nextReadNanos, now)
            nextReadNanos = start + bytes * 1_000_000_000L / limit
            start - now
        }
        if (waitNanos > 0) Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
    }
}

internal class TorrentTask(private val engine: Engine, params: add_torrent_params) {
    private val info = params.ti!!
    private val files = info.files()
    private val savePath: Path = Paths.get(params.save_path)
    private val priorities = params.file_priorities ?: IntArray(files.numFiles()) { Priority.NORMAL.value }
    private val trusted = params.have_pieces != null
    private val have = params.have_pieces?.clone() as BitSet? ?: BitSet()
    private var finishedTime = params.finished_time
    private val lock = Object()
    private var paused = params.flags.has(add_torrent_params.PAUSED)
    private var removed = false
    private val wantedBytes = LongArray(info.numPieces()) { piece ->
        segments(piece).filter { wanted(it.file) }.sumOf { it.length.toLong() }
    }
    private val totalWanted = wantedBytes.sum()
    val infoHash = info.infoHash()
    val handle = torrent_handle(this)
    val publicHandle = TorrentHandle(handle)

    private class Segment(val file: Int, val fileOffset: Long, val length: Int)

    fun start() = Thread(::run, "jlibtorrent-${infoHash.toHex().take(8)}").apply { isDaemon = true }.start()

    fun isRemoved() = synchronized(lock) { removed }

    fun pause() = setPaused(true)
    fun resume() = setPaused(false)

    private fun setPaused(value: Boolean) {
        synchronized(lock) {
            if (paused == value || removed) return
            paused = value
            // Posted before the worker can go on, so the alerts keep libtorrent's order.
            engine.post(TorrentAlert(if (value) AlertType.TORRENT_PAUSED else AlertType.TORRENT_RESUMED, publicHandle, Unit))
            lock.notifyAll()
        }
    }

    fun remove() = synchronized(lock) {
        removed = true
        lock.notifyAll()
    }

    fun status() = synchronized(lock) {
        TorrentStatus(totalWanted, have.stream().mapToLong { wantedBytes[it] }.sum(), isFinished())
    }

    fun saveResumeData() {
        val params = add_torrent_params().apply {
            ti = info
            info_hash = infoHash.swig()
            synchronized(lock) {
                finished_time = finishedTime
                have_pieces = have.clone() as BitSet
            }
        }
        engine.post(SaveResumeDataAlert(publicHandle, save_resume_data_alert(params)))
    }

    private fun wanted(file: Int) = priorities[file] > 0
    private fun isFinished() = wantedBytes.indices.all { wantedBytes[it] == 0L || have[it] }
    private fun nextPiece() = synchronized(lock) { wantedBytes.indices.firstOrNull { wantedBytes[it] > 0 && !have[it] } ?: -1 }

    /** Waits while paused; false once the torrent is removed. */
    private fun awaitRunning(): Boolean = synchronized(lock) {
        while (paused && !removed) lock.wait()
        !removed
    }

    private fun run() {
        if (!awaitRunning()) return
        if (!trusted) {
            for (piece in 0 until info.numPieces()) {
                if (hashMatches(piece, readPiece(piece))) synchronized(lock) { have.set(piece) }
            }
        }
        // The listener reacts to the check (the launcher pauses unfinished torrents) before any fetch.
        engine.post(TorrentAlert(AlertType.TORRENT_CHECKED, publicHandle, Unit)).get()
        if (isFinished()) finished()
        while (awaitRunning()) {
            val piece = nextPiece()
            if (piece < 0) {
                synchronized(lock) { while (!removed) lock.wait() }
                return
            }
            val data = fetchPiece(piece)
            if (data == null || !hashMatches(piece, data)) {
                // No seed answered, or the piece was wrong: tried again a second later, unless paused.
                if (awaitRunningNow()) Thread.sleep(1000)
                continue
            }
            try {
                writePiece(piece, data)
            } catch (e: IOException) {
                val file = segments(piece).first { wanted(it.file) }.file
                engine.post(FileErrorAlert(publicHandle, files.filePath(file), Operation.FILE_WRITE, ErrorCode(e.toString())))
                pause()
                continue
            }
            synchronized(lock) { have.set(piece) }
            engine.post(TorrentAlert(AlertType.PIECE_FINISHED, publicHandle, Unit))
            if (isFinished()) finished()
        }
    }

    private fun finished() {
        // Stored as the Unix time of the first finish and never changed after that. In libtorrent
        // 1.2, finished_time counts the seconds the torrent has spent in the finished state.
        synchronized(lock) { if (finishedTime == 0L) finishedTime = System.currentTimeMillis() / 1000 }
        engine.post(TorrentAlert(AlertType.TORRENT_FINISHED, publicHandle, Unit))
    }

    private fun segments(piece: Int): List<Segment> {
        val start = piece * info.pieceLength
        val end = min(start + info.pieceLength, files.totalSize)
        return (0 until files.numFiles()).mapNotNull { f ->
            val from = max(start, files.offsets[f])
            val to = min(end, files.offsets[f] + files.fileSize(f))
            if (from < to) Segment(f, from - files.offsets[f], (to - from).toInt()) else null
        }
    }

    private fun hashMatches(piece: Int, data: ByteArray?): Boolean {
        if (data == null) return false
        val expected = info.pieceHashes.copyOfRange(piece * 20, piece * 20 + 20)
        return MessageDigest.getInstance("SHA-1").digest(data).contentEquals(expected)
    }

    private fun localPath(file: Int) = savePath.resolve(files.filePath(file))

    /** The piece's bytes as the files on disk hold them; null when a file is missing or short. */
    private fun readPiece(piece: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        for (s in segments(piece)) {
            val path = localPath(s.file)
            if (!Files.isRegularFile(path) || Files.size(path) < s.fileOffset + s.length) return null
            RandomAccessFile(path.toFile(), "r").use { f ->
                val buffer = ByteArray(s.length)
                f.seek(s.fileOffset)
                f.readFully(buffer)
                out.write(buffer)
            }
        }
        return out.toByteArray()
    }

    /** The piece from the first url seed that answers; null when paused, removed or no seed answered. */
    private fun fetchPiece(piece: Int): ByteArray? {
        for (seed in info.webSeeds()) {
            try {
                val out = ByteArrayOutputStream()
                for (s in segments(piece)) {
                    val request = Request.Builder().url(fileUrl(seed.url(), s.file))
                        .header("Range", "bytes=${s.fileOffset}-${s.fileOffset + s.length - 1}")
                        .header("User-Agent", engine.settings.get_str(settings_pack.string_types.user_agent.swigValue()))
                        .build()
                    engine.http.newCall(request).execute().use { response ->
                        if (response.code != 206) throw IOException("HTTP ${response.code} from ${request.url}")
                        val input = response.body!!.byteStream()
                        val buffer = ByteArray(16 * 1024)
                        var left = s.length
                        while (left > 0) {
                            val n = input.read(buffer, 0, min(buffer.size, left))
                            if (n < 0) throw IOException("short answer from ${request.url}")
                            engine.throttle(n)
                            if (!awaitRunningNow()) return null
                            out.write(buffer, 0, n)
                            left -= n
                        }
                    }
                }
                return out.toByteArray()
            } catch (_: IOException) {
                // Next seed; with none left the piece is tried again later.
            }
        }
        return null
    }

    private fun awaitRunningNow() = synchronized(lock) { !paused && !removed }

    /** As libtorrent builds web-seed requests: a torrent of more than one file appends the file's original path. */
    private fun fileUrl(seed: String, file: Int): String {
        if (files.numFiles() == 1) return if (seed.endsWith("/")) seed + escape(files.origPaths[0]) else seed
        return seed.trimEnd('/') + "/" + escape(files.origPaths[file])
    }

    private fun escape(path: String) = path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    private fun writePiece(piece: Int, data: ByteArray) {
        var at = 0
        for (s in segments(piece)) {
            if (wanted(s.file)) {
                val path = localPath(s.file)
                Files.createDirectories(path.toAbsolutePath().parent)
                RandomAccessFile(path.toFile(), "rw").use { f ->
                    f.seek(s.fileOffset)
                    f.write(data, at, s.length)
                }
                if (files.executable[s.file]) path.toFile().setExecutable(true)
            }
            at += s.length
        }
    }
}
