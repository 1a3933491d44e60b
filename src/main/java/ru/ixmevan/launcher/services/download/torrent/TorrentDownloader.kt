/*
 * Downloads the client bundles over BitTorrent through one libtorrent session and reports progress
 * and state to the download service. verify fetches a table of bundle torrents, checks local files
 * with FileVerifier, restores matching resume data and adds each torrent. From then on, session
 * alerts move each DownloadingTorrent through queued, added, checked and finished, and the
 * listener turns the set of them into a TorrentState that updateState maps to
 * DownloadService.State. stop saves resume data, removes every torrent from the session and clears
 * the branch, folder and map, after which verify can run again. Resume data lives in .resume.dat
 * in the game folder as repeated records of UTF bundle id, int length and bencoded bytes.
 */
package ru.ixmevan.launcher.services.download.torrent

import com.frostwire.jlibtorrent.AddTorrentParams
import com.frostwire.jlibtorrent.AlertListener
import com.frostwire.jlibtorrent.Operation
import com.frostwire.jlibtorrent.Priority
import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.SessionParams
import com.frostwire.jlibtorrent.SettingsPack
import com.frostwire.jlibtorrent.Sha1Hash
import com.frostwire.jlibtorrent.TorrentFlags
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.TorrentInfo
import com.frostwire.jlibtorrent.Vectors
import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.AlertType
import com.frostwire.jlibtorrent.alerts.FileErrorAlert
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert
import com.frostwire.jlibtorrent.alerts.TorrentAlert
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.error_code
import com.frostwire.jlibtorrent.swig.libtorrent
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.torrent_handle

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import ru.ixmevan.launcher.Launcher
import ru.ixmevan.launcher.helpers.Constants
import ru.ixmevan.launcher.helpers.Event1
import ru.ixmevan.launcher.helpers.PlatformHelper
import ru.ixmevan.launcher.helpers.RequestHelper
import ru.ixmevan.launcher.services.CataclysmLogger
import ru.ixmevan.launcher.services.Settings
import ru.ixmevan.launcher.services.download.ClientBranch
import ru.ixmevan.launcher.services.download.DownloadService
import ru.ixmevan.launcher.services.download.Downloader
import ru.ixmevan.launcher.services.download.FileVerifier

/**
 * Implements Downloader; one instance attaches its listener to the shared session and keeps its
 * own torrent map and state.
 */
class TorrentDownloader(
    override val onDownloadState: Event1<DownloadService.State>,
    override val onError: Event1<Throwable>
) : Downloader() {
    /**
     * Holds the state of one bundle's torrent, which alert callbacks on the session thread and
     * callers on coroutines both touch.
     */
    class DownloadingTorrent(
        val bundleId: String,
        val info: TorrentInfo
    ) {
        enum class DownloadState {
            QUEUED,
            ADDED,
            FINISHED,
        }

        val infoHash = info.infoHash()
        val state = AtomicReference(DownloadState.QUEUED)

        private val paused = AtomicBoolean()
        private val checkJob = CompletableDeferred<Boolean>()
        /**
         * Wanted bytes already present when the last check finished, so progress counts only what
         * this run downloads. If 700 of 1000 bytes pass the check and 850 are done later,
         * getProgress reports 150 of 300.
         */
        private var afterCheckBytesDone: Long = 0L

        var checked = false
            private set
        var resumeDataBytes: ByteArray = ByteArray(0)
            private set

        /**
         * Only asks libtorrent to pause or resume; the paused flag changes later, when the
         * matching alert reaches onPaused or onResumed.
         */
        fun setPaused(handle: TorrentHandle, paused: Boolean) {
            if (paused) {
                handle.pause()
            } else {
                handle.resume()
            }
        }

        /**
         * Suspends until onChecked supplies whether the torrent was already complete; once
         * cancelChecking has run, the await throws a cancellation instead.
         */
        suspend fun awaitChecking() = checkJob.await()

        fun cancelChecking() {
            checkJob.cancel()
        }

        /**
         * Both figures come from the handle's current status minus the bytes present after
         * checking; for a finished torrent both are zero once no more bytes have come.
         */
        fun getProgress(handle: TorrentHandle): DownloadService.DownloadProgressData {
            val downloaded = handle.status().totalWantedDone() - afterCheckBytesDone
            val total = handle.status().totalWanted() - afterCheckBytesDone
            return DownloadService.DownloadProgressData(downloaded, total)
        }

        /**
         * The add parameters clear auto-management, so the session does not start the torrent by
         * itself; this resume is what lets it check and run.
         */
        fun onAdded(handle: TorrentHandle) {
            handle.resume()
            LOGGER.msg("Added: $bundleId [${infoHash.toHex()}]")
            state.set(DownloadState.ADDED)
        }

        fun onResumed(handle: TorrentHandle) {
            LOGGER.msg("Resumed: $bundleId")
            paused.compareAndSet(true, false)
        }

        /**
         * Every pause also requests resume data, so a paused torrent's progress reaches the file.
         */
        fun onPaused(handle: TorrentHandle) {
            LOGGER.msg("Paused: $bundleId")
            paused.compareAndSet(false, true)
            triggerResumeDataSave(handle)
        }

        fun onFinished(handle: TorrentHandle) {
            LOGGER.msg("Finished: $bundleId")
            state.set(DownloadState.FINISHED)
            triggerResumeDataSave(handle)
        }

        /**
         * The first check sets checked, which is what lets triggerResumeDataSave work from then
         * on.
         */
        fun onChecked(handle: TorrentHandle) {
            LOGGER.msg("Checked: $bundleId (finished=${handle.status().isFinished})")
            if (!checked) {
                checked = true
                // trigger initial resume data save
                triggerResumeDataSave(handle)
            }
            // An unfinished torrent is paused after its check, so verify can report pending work
            // without downloading until resume() is called.
            val status = handle.status()
            afterCheckBytesDone = status.totalWantedDone()
            if (!status.isFinished) {
                handle.pause()
            } else {
                state.set(DownloadState.FINISHED)
            }
            // A CompletableDeferred completes only once, so later rechecks never change the result
            // verify already returned. It completes after the pause above, so a resume() that
            // follows verify is not undone by it.
            checkJob.complete(status.isFinished)
        }

        /**
         * A no-op before the first check. The request is asynchronous: its result comes back as a
         * SAVE_RESUME_DATA alert handled by updateResumeData. Failures are logged and not thrown,
         * because alert handling and stop call this.
         */
        fun triggerResumeDataSave(handle: TorrentHandle) {
            if (!checked) return
            try {
                if (handle.isValid) {
                    handle.saveResumeData(TorrentHandle.FLUSH_DISK_CACHE)
                }
            } catch (e: Throwable) {
                LOGGER.err(e, "Error triggering resume data for $bundleId")
            }
        }

        /**
         * Keeps the params as bencoded bytes until storeResumeData writes all torrents together.
         */
        fun updateResumeData(alert: SaveResumeDataAlert) {
            val entry = add_torrent_params.write_resume_data(alert.swig().params)
            resumeDataBytes = Vectors.byte_vector2bytes(entry.bencode())
        }

        fun isPaused() = paused.get()
    }

    /**
     * Internal summary of all torrents; updateState maps it to the service's states.
     */
    private enum class TorrentState {
        IDLE,
        VERIFYING,
        CHECKING_FILES,
        PAUSED,
        DOWNLOADING,
        SHARING,
        ERROR
    }

    companion object {
        private val LOGGER = CataclysmLogger("BT")

        /**
         * One session per process, shared by every TorrentDownloader; it is built on first access,
         * after the companion init has loaded the natives.
         */
        private val SESSION by lazy { createNewSession() }
        /**
         * Shared by all instances; stop resets it to zero so the next finished piece saves at
         * once.
         */
        private var lastSaveResumeTime = 0L

        init {
            TorrentUtils.initNatives()
        }

        /**
         * Builds settings from libtorrent defaults, binds to one local IPv4 address and starts the
         * session with them.
         */
        private fun createNewSession(): SessionManager {
            val sp = libtorrent.default_settings()

            // Pick the local IPv4 address used for outbound traffic
            val listenInterface = DatagramSocket().use { socket ->
                try {
                    // Connecting a UDP socket sends nothing; it only makes the OS choose a route
                    // and local address. A failed lookup or a non-IPv4 address falls back to
                    // 0.0.0.0.
                    socket.connect(InetAddress.getByName(Settings.routeProbeHost), 80)
                    (socket.localAddress as? Inet4Address)?.hostAddress
                        ?: throw UnknownHostException()
                } catch (_: Throwable) {
                    "0.0.0.0"
                }
            }
            // Port 0 lets the OS choose the listen port.
            sp.set_str(settings_pack.string_types.listen_interfaces.swigValue(), "$listenInterface:0")
            sp.set_bool(settings_pack.bool_types.ban_web_seeds.swigValue(), false)
            sp.set_bool(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
            sp.set_bool(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
            // With DHT off, peers come from trackers and web seeds.
            sp.set_bool(settings_pack.bool_types.enable_dht.swigValue(), false)

            sp.set_bool(settings_pack.bool_types.dont_count_slow_torrents.swigValue(), false)
            sp.set_int(settings_pack.int_types.active_downloads.swigValue(), 10)
            sp.set_int(settings_pack.int_types.active_seeds.swigValue(), 10)
            // Raised so bursts of per-piece alerts are less likely to fill the queue, since alerts
            // over the limit are dropped and the listener depends on them.
            sp.set_int(settings_pack.int_types.alert_queue_size.swigValue(), 5_000)
            sp.set_int(settings_pack.int_types.max_http_recv_buffer_size.swigValue(), 33554432)

            // Non-positive limits are left at the libtorrent default of 0, which means unlimited.
            // The settings count kilobytes a second, libtorrent bytes a second.
            if (Settings.downloadRateLimitKbps > 0) {
                // For example a limit of 512 becomes 524288 bytes a second.
                sp.set_int(settings_pack.int_types.download_rate_limit.swigValue(), Settings.downloadRateLimitKbps * 1024)
            }
            if (Settings.uploadRateLimitKbps > 0) {
                sp.set_int(settings_pack.int_types.upload_rate_limit.swigValue(), Settings.uploadRateLimitKbps * 1024)
            }

            val peerFingerprint = libtorrent.generate_fingerprint("PC", 1, 0, 0, 0)
            sp.set_str(settings_pack.string_types.peer_fingerprint.swigValue(), peerFingerprint)
            LOGGER.msg("Peer fingerprint: ${sp.get_str(settings_pack.string_types.peer_fingerprint.swigValue())}")

            val userAgent = "launcher-${Constants.App.VERSION} / libtorrent-${libtorrent.version()}"
            sp.set_str(settings_pack.string_types.user_agent.swigValue(), userAgent)
            LOGGER.msg("User agent: ${sp.get_str(settings_pack.string_types.user_agent.swigValue())}")

            // The session starts as soon as it is built, so the first access to SESSION also opens
            // the listen socket.
            return SessionManager().apply { start(SessionParams(SettingsPack(sp))) }
        }

        /**
         * Both intervals are checked only when a piece finishes, so neither task runs while
         * nothing arrives.
         */
        private const val SAVE_RESUME_RESOLUTION_MILLIS = 10_000L
        private const val RECHECK_TRACKER_PERIOD_MS = 10_000L

        /**
         * Applies current limits to the running session, creating it first if nothing has used it
         * yet.
         */
        fun updateDownloadSpeeds() {
            SESSION.applySettings(SettingsPack().apply {
                // Negative settings are clamped to 0, which libtorrent treats as unlimited. Kilobytes
                // become bytes a second.
                uploadRateLimit(max(Settings.uploadRateLimitKbps, 0) * 1024)
                downloadRateLimit(max(Settings.downloadRateLimitKbps, 0) * 1024)
            })
        }
    }

    /**
     * Every change goes through updateState, subscribed in init.
     */
    private val onStateChange = Event1<TorrentState>()
    private val currentState = AtomicReference(TorrentState.IDLE)
    /**
     * Keyed by info hash and replaced whole by verify and emptied by stop. An alert for a torrent
     * not in the map fails its !! and reaches onError through the catch below.
     */
    private var downloads: Map<Sha1Hash, DownloadingTorrent> = emptyMap()

    private val listener = object : AlertListener {
        // Null subscribes the listener to every alert type.
        override fun types(): IntArray? = null

        override fun alert(alert: Alert<*>) {
            try {
                when (alert) {
                    is TorrentAlert<*> -> handleTorrentAlert(alert)
                    else -> handleOtherAlert(alert)
                }
            } catch (e: Throwable) {
                // Errors are wrapped and handed to onError rather than thrown back into the
                // session's alert delivery.
                onError(RuntimeException("Failed to handle alert", e))
            }
        }

        private fun handleTorrentAlert(alert: TorrentAlert<*>) {
            val handle = alert.handle()
            val infoHash = handle.infoHash()
            val download = downloads[infoHash]

            when (alert.type()) {
                AlertType.ADD_TORRENT -> {
                    download!!.onAdded(SESSION.find(infoHash)!!)
                    // CHECKING_FILES is reported once no torrent is still queued, that is, once
                    // every torrent has been added.
                    if (downloads.values.all { it.state.get() != DownloadingTorrent.DownloadState.QUEUED }) {
                        onStateChange(TorrentState.CHECKING_FILES)
                    }
                }

                AlertType.TORRENT_RESUMED -> {
                    download!!.onResumed(handle)
                    // Once every torrent runs, the state is DOWNLOADING only if all have also
                    // passed their first check.
                    if (downloads.values.all { !it.isPaused() }) {
                        val allChecked = downloads.values.all { it.checked }
                        onStateChange(if (allChecked) TorrentState.DOWNLOADING else TorrentState.CHECKING_FILES)
                    }
                }

                AlertType.TORRENT_PAUSED -> {
                    download!!.onPaused(handle)
                    // updateState reports nothing for PAUSED; it only records it as the current
                    // state.
                    if (downloads.values.all { it.isPaused() }) {
                        onStateChange(TorrentState.PAUSED)
                    }
                }

                AlertType.TORRENT_CHECKED -> {
                    // No state change here; verify learns the outcome through awaitChecking.
                    download!!.onChecked(handle)
                }

                AlertType.TORRENT_FINISHED -> {
                    download!!.onFinished(handle)
                    // SHARING is reported once every torrent has finished.
                    if (downloads.values.all { it.state.get() == DownloadingTorrent.DownloadState.FINISHED }) {
                        onStateChange(TorrentState.SHARING)
                    }
                }

                AlertType.SAVE_RESUME_DATA -> {
                    // Each arriving resume record rewrites the whole file, then counts down the
                    // latch stop may be waiting on.
                    download!!.updateResumeData(alert as SaveResumeDataAlert)
                    storeResumeData()
                    resumeDataSaveWaitLock?.countDown()
                }

                AlertType.PIECE_FINISHED -> {
                    // Finished pieces drive both the outdated-torrent check and the periodic
                    // resume save, each throttled by its own timer.
                    recheckTracker()
                    triggerPeriodicResumeSave()
                }

                AlertType.FILE_ERROR -> {
                    alert as FileErrorAlert
                    // Read failures are not passed to onError; other operations, such as writes,
                    // are shown to the user with the file, operation and message.
                    if (alert.operation() != Operation.SOCK_READ
                        && alert.operation() != Operation.PARTFILE_READ
                        && alert.operation() != Operation.FILE_READ
                    ) {
                        onError(
                            RuntimeException(Constants.I18n.string(
                                "view.mainTab.downloadError.storeFileErrorText",
                                alert.filename(),
                                alert.operation(),
                                alert.error().message()
                            ))
                        )
                    }
                }

                AlertType.PEER_ERROR -> {
                    LOGGER.err("Peer error: $alert")
                }

                AlertType.TRACKER_ERROR -> {
                    LOGGER.err("Tracker error: $alert")
                }

                AlertType.TORRENT_LOG -> {
                    LOGGER.msg(alert.toString())
                }

                else -> {}
            }
        }

        private fun handleOtherAlert(alert: Alert<*>) {
            when (alert.type()) {
                AlertType.LOG -> {
                    LOGGER.msg(alert.toString())
                }

                else -> {}
            }
        }
    }
    /**
     * Branch and folder of the current verify; set in verify and cleared by stop.
     */
    private var currentBranch: ClientBranch? = null
    private var currentGameDirPath: Path? = null
    private var lastTrackerRecheckTimeMs = 0L
    /**
     * Non-null only while stop waits for resume data.
     */
    private var resumeDataSaveWaitLock: CountDownLatch? = null

    init {
        onStateChange += ::updateState
        SESSION.addListener(listener)
    }

    /**
     * Runs at most once per RECHECK_TRACKER_PERIOD_MS, with the timer taken on the alert thread.
     * The check itself runs on the IO scope and only while DOWNLOADING; an outdated torrent
     * restarts the whole verify cycle.
     */
    private fun recheckTracker() {
        val now = System.currentTimeMillis()
        if (now - lastTrackerRecheckTimeMs < RECHECK_TRACKER_PERIOD_MS) return
        lastTrackerRecheckTimeMs = now

        Launcher.scopeIO.launch {
            if (currentState.get() != TorrentState.DOWNLOADING) {
                return@launch
            }

            try {
                TorrentUtils.verifyDownloads(
                    currentBranch!!,
                    downloads.values.associateBy { it.bundleId }
                )
            } catch (e: TorrentUtils.OutdatedTorrentException) {
                LOGGER.err(e, "Torrent outdated, restarting download")
                // Outdated torrents are dropped and verified again; resume() restarts the download
                // only if verification still finds work to do.
                // stop() clears the branch and folder and removes the listener the new check needs.
                val branch = currentBranch!!
                val gameDirPath = currentGameDirPath!!
                stop()
                SESSION.addListener(listener)
                val res = verify(branch, gameDirPath).await()
                onDownloadState(if (res) DownloadService.State.READY else DownloadService.State.UPDATE_PENDING)
                if (!res) {
                    resume()
                }
            } catch (e: Throwable) {
                LOGGER.err(e, "Failed to verify torrent hash")
            }
        }
    }

    /**
     * Maps an internal state to a service state, then records it.
     */
    private fun updateState(torrentState: TorrentState) {
        when (torrentState) {
            TorrentState.IDLE, TorrentState.VERIFYING -> onDownloadState(DownloadService.State.VERIFYING)
            TorrentState.CHECKING_FILES -> onDownloadState(DownloadService.State.CHECKING_FILES)
            TorrentState.PAUSED -> {}
            TorrentState.DOWNLOADING -> onDownloadState(DownloadService.State.DOWNLOADING)
            // Reads the state before the set below overwrites it. Ending a download gives FINISHED;
            // reaching SHARING from any other state gives READY.
            TorrentState.SHARING -> onDownloadState(
                if (currentState.get() == TorrentState.DOWNLOADING)
                    DownloadService.State.FINISHED
                else
                    DownloadService.State.READY
            )
            TorrentState.ERROR -> onDownloadState(DownloadService.State.ERROR)
        }
        // Set after the mapping, so the SHARING branch still sees the previous state.
        currentState.set(torrentState)
    }

    /**
     * Parses .resume.dat records into add params per bundle. Entries whose info hash differs from
     * the torrent now published are dropped. Any parse error discards the whole file, and a
     * missing file is not logged.
     */
    private fun readResumeData(infos: Map<String, TorrentInfo>, filePath: Path): HashMap<String, add_torrent_params>? {
        return try {
            val result = HashMap<String, add_torrent_params>()
            DataInputStream(ByteArrayInputStream(Files.readAllBytes(filePath))).use { data ->
                while (data.available() > 0) {
                    val bundleId = data.readUTF()
                    val resumeBytes = ByteArray(data.readInt())
                    if (data.read(resumeBytes) != resumeBytes.size) {
                        throw EOFException()
                    }
                    // Empty records come from torrents whose resume data never arrived, since
                    // resumeDataBytes starts empty.
                    if (resumeBytes.isEmpty()) continue

                    val ec = error_code()
                    val p = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(resumeBytes), ec)
                    if (ec.value() != 0) {
                        throw IllegalArgumentException("Unable to read the resume data: ${ec.message()}")
                    }
                    val info = infos[bundleId]
                    val sha1 = info?.infoHash()?.swig()
                    // Only data for the exact torrent now published is kept, so data for an older
                    // torrent of the same bundle is ignored.
                    if (sha1 != null && sha1.op_eq(p.info_hash)) {
                        result[bundleId] = p
                    }
                }
            }
            // Null means no usable data, which makes verify delete the file.
            result.ifEmpty { null }
        } catch (e: Throwable) {
            if (e is NoSuchFileException || e is FileNotFoundException) {
                null
            } else {
                LOGGER.err(e, "Failed to read resume data file $filePath")
                null
            }
        }
    }

    /**
     * Sums progress over added torrents; queued ones or ones the session no longer has are
     * skipped.
     */
    override val progress: DownloadService.DownloadProgressData
        get() = downloads.values.fold(DownloadService.DownloadProgressData(0L, 0L)) { acc, dt ->
            val torrentHandle = getTorrentHandle(dt) ?: return@fold acc
            acc + dt.getProgress(torrentHandle)
        }

    /**
     * Web seeds are turned into URL seeds pointing at the bundle folder or the single file. A seed
     * base B becomes B/common for a multi-file torrent of bundle common, and B/ plus the file path
     * for a single-file torrent.
     */
    private fun readTorrentInfo(bundleId: String, bytes: ByteArray): TorrentInfo {
        val ti = TorrentInfo(bytes)
        val suffix = if (ti.numFiles() > 1) bundleId else ti.files().filePath(0)
        val urls = ti.webSeeds().map { "${it.url()}/${suffix}" }
        ti.setWebSeeds(emptyList())
        for (u in urls) {
            ti.addUrlSeed(u)
        }
        return ti
    }

    /**
     * Reads records of UTF bundle id, int length and .torrent bytes. Only the three listed bundles
     * are kept; others are still read so the stream stays aligned. Any failure is rethrown with
     * the URL.
     */
    private fun wgetTorrentInfoMap(branch: ClientBranch): Deferred<Map<String, TorrentInfo>> {
        return Launcher.scopeIO.async {
            val url = "https://files.launcher.example/files/client/${branch.value}/torrents.bin"
            try {
                val result = HashMap<String, TorrentInfo>()
                val validBundles = hashSetOf(
                    "common",
                    "modules",
                    PlatformHelper.GAME_BUNDLE_ID
                )

                RequestHelper.get(url).use { response ->
                    DataInputStream(ByteArrayInputStream(response.body.bytes())).use { data ->
                        while (data.available() > 0) {
                            val bundleId = data.readUTF()
                            val bytes = ByteArray(data.readInt())
                            if (data.read(bytes) != bytes.size) {
                                throw EOFException()
                            }

                            if (bundleId in validBundles) {
                                result[bundleId] = readTorrentInfo(bundleId, bytes)
                            }
                        }
                    }
                }
                result
            } catch (e: Exception) {
                throw RuntimeException("Failed to read torrent data from $url", e)
            }
        }
    }

    /**
     * Verifies files, restores resume data and adds every torrent, completing with true only when
     * all torrents were already complete after their check.
     */
    override fun verify(branch: ClientBranch, gameDirPath: Path): Deferred<Boolean> {
        return Launcher.scopeIO.async {
            onStateChange(TorrentState.VERIFYING)

            val resumeFilePath = gameDirPath.resolve(".resume.dat")
            val files = FileVerifier.verify(branch, gameDirPath, Launcher.scopeIO).await()
            val infos = wgetTorrentInfoMap(branch).await()
            val downloads = infos.asSequence()
                .associate { (key, value) ->
                    value.infoHash() to DownloadingTorrent(key, value)
                }
            val resumeData = readResumeData(infos, resumeFilePath)
                ?.let {
                    // With files pending, only entries whose torrent had finished before are kept;
                    // if none are left, the resume data is dropped and the file deleted below.
                    if (files.pendingFiles.isNotEmpty()) {
                        it.filterValues { param ->
                            param.finished_time != 0L
                        }.ifEmpty {
                            null
                        }
                    } else {
                        it
                    }
                }

            if (resumeData == null) {
                Files.deleteIfExists(resumeFilePath)
            }

            // These must be set before add_torrent, because the listener looks up each alert's
            // torrent in downloads and uses the folder to store resume data.
            this@TorrentDownloader.currentBranch = branch
            this@TorrentDownloader.currentGameDirPath = Files.createDirectories(gameDirPath)
            this@TorrentDownloader.downloads = downloads

            for (download in downloads.values) {
                // Stored resume params when there are any for this bundle, otherwise empty params.
                val addParams = resumeData?.get(download.bundleId)
                    ?: add_torrent_params.create_instance()

                val params = AddTorrentParams(addParams).apply {
                    fillAddParams(files, gameDirPath, download.info, this)
                }

                val ec = error_code()
                // Adding reports failure through error_code instead of throwing, so it is checked
                // by hand.
                SESSION.swig().add_torrent(params.swig(), ec)
                if (ec.value() != 0) {
                    throw RuntimeException(ec.message())
                }
            }

            // Awaits each torrent's check in turn; an empty map gives 0 == 0, which is true.
            downloads.values.count { it.awaitChecking() } == downloads.size
        }
    }

    /**
     * Queued torrents have no handle yet and are skipped.
     */
    override fun pause() {
        for (dt in downloads.values) {
            val torrentHandle = getTorrentHandle(dt)
                ?: continue
            dt.setPaused(torrentHandle, true)
        }
    }

    override fun resume() {
        for (dt in downloads.values) {
            val torrentHandle = getTorrentHandle(dt)
                ?: continue
            dt.setPaused(torrentHandle, false)
        }
    }

    /**
     * Saves resume data, removes all torrents and detaches this instance, leaving it ready for
     * another verify.
     */
    override fun stop() {
        onStateChange(TorrentState.IDLE)

        if (downloads.isNotEmpty()) {
            var count = 0
            for (dt in downloads.values) {
                if (!dt.checked) continue
                count++
            }
            // One count for each checked torrent, each counted down by one SAVE_RESUME_DATA alert.
            // If a checked torrent has no handle, the count is never reached and the wait below
            // ends on its timeout.
            resumeDataSaveWaitLock = CountDownLatch(count)
            for (dt in downloads.values) {
                if (!dt.checked) continue
                val torrentHandle = getTorrentHandle(dt)
                    ?: continue
                dt.triggerResumeDataSave(torrentHandle)
            }
        }

        // The handles are copied first and then removed, which clears every torrent in the shared
        // session, not just this instance's.
        val torrents = SESSION.swig().get_torrents()
        val clearList = ArrayList<torrent_handle>()
        for (i in 0 until torrents.size().toInt()) {
            clearList.add(torrents.get(i))
        }
        clearList.forEach {
            SESSION.swig().remove_torrent(it)
        }
        // Waits at most five seconds for the resume records requested above.
        resumeDataSaveWaitLock?.also {
            if (!it.await(5, TimeUnit.SECONDS)) {
                LOGGER.err("Failed to gracefully save resume data!")
            }
            resumeDataSaveWaitLock = null
        }
        // Removed only after the wait, so the resume alerts can still reach the listener.
        SESSION.removeListener(listener)

        // Cancelling makes a verify still waiting in awaitChecking throw, instead of hanging.
        downloads.values.forEach(DownloadingTorrent::cancelChecking)
        downloads = emptyMap()
        currentBranch = null
        currentGameDirPath = null
        lastSaveResumeTime = 0L
    }

    /**
     * Rewrites the whole file with one record per torrent, including empty ones. Without a game
     * folder it writes nothing.
     */
    private fun storeResumeData() {
        val gameDir = currentGameDirPath ?: return
        val resumeFilePath = gameDir.resolve(".resume.dat")
        try {
            DataOutputStream(Files.newOutputStream(resumeFilePath)).use { data ->
                for (dt in downloads.values) {
                    data.writeUTF(dt.bundleId)
                    data.writeInt(dt.resumeDataBytes.size)
                    data.write(dt.resumeDataBytes)
                }
            }
            if (PlatformHelper.PLATFORM == PlatformHelper.Platform.WINDOWS) {
                Files.setAttribute(resumeFilePath, "dos:hidden", true)
            }
        } catch (e: Throwable) {
            LOGGER.err(e, "Failed to save torrent resume data file $resumeFilePath")
        }
    }

    /**
     * Matches each torrent file, with backslashes turned into slashes, to the verifier's available
     * files by remote path. A match is renamed to its local path, trimmed to the torrent size and
     * given NORMAL priority; unmatched files are IGNORE and never downloaded.
     */
    private fun fillAddParams(
        verifyResult: FileVerifier.VerifyResult,
        gameDirPath: Path,
        ti: TorrentInfo,
        params: AddTorrentParams
    ) {
        val mapping = verifyResult.availableFiles.values.associateBy { it.remote }
        val files = ti.files()
        var totalFilesSize = 0L
        val priorities = Array(files.numFiles()) { i ->
            val fp = files.filePath(i).replace('\\', '/')
            val fileSize = files.fileSize(i)

            var priority = Priority.IGNORE
            val remoteFile = mapping[fp]
            if (remoteFile != null) {
                files.renameFile(i, Paths.get(remoteFile.local).toString())
                truncateFile(gameDirPath, remoteFile, fileSize)
                priority = Priority.NORMAL
            }

            totalFilesSize += fileSize
            priority
        }

        params.apply {
            filePriorities(priorities)
            torrentInfo(ti)
            flags(flags().and_(TorrentFlags.AUTO_MANAGED.inv())) // clear the auto-managed flag
            savePath(gameDirPath.toAbsolutePath().toString())
        }
    }

    /**
     * Only shrinks a file longer than the torrent's size. A missing file is ignored, but other I/O
     * errors propagate out of verify.
     */
    private fun truncateFile(gameDirPath: Path, remoteFile: FileVerifier.RemoteFile, fileSize: Long) {
        try {
            val absPath = gameDirPath.resolve(remoteFile.local).toAbsolutePath()
            FileChannel.open(absPath, StandardOpenOption.WRITE).use { channel ->
                if (channel.size() > fileSize) {
                    channel.truncate(fileSize)
                }
            }
        } catch (e: IOException) {
            if (e !is FileNotFoundException && e !is NoSuchFileException) {
                throw e
            }
        }
    }

    /**
     * Requests resume data from every checked torrent at most once per
     * SAVE_RESUME_RESOLUTION_MILLIS.
     */
    private fun triggerPeriodicResumeSave() {
        val now = System.currentTimeMillis()
        if (now - lastSaveResumeTime < SAVE_RESUME_RESOLUTION_MILLIS) {
            return
        }
        lastSaveResumeTime = now

        for (dt in downloads.values) {
            if (!dt.checked) continue
            val torrentHandle = getTorrentHandle(dt)
                ?: continue
            dt.triggerResumeDataSave(torrentHandle)
        }
    }

    /**
     * A queued torrent has not been added yet, so it has no handle; find may also return null for
     * one that is no longer in the session.
     */
    private fun getTorrentHandle(dt: DownloadingTorrent): TorrentHandle? {
        return if (dt.state.get() != DownloadingTorrent.DownloadState.QUEUED) {
            SESSION.find(dt.infoHash)
        } else {
            null
        }
    }
}
