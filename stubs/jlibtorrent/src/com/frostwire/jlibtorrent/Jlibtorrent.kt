/*
 * Stand-in for jlibtorrent's public classes (com.frostwire.jlibtorrent), libtorrent 1.2's Java binding.
 * Maven Central serves no Linux native of it for the API the launcher calls, so this plain Kotlin
 * replacement holds only the members the launcher calls; Engine.kt does the work (checking files
 * against piece hashes, fetching pieces from HTTP web seeds). See README, "Stand-ins".
 */
package com.frostwire.jlibtorrent

import com.dampcake.bencode.Bencode
import com.dampcake.bencode.Type
import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.byte_vector
import com.frostwire.jlibtorrent.swig.session
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.sha1_hash
import com.frostwire.jlibtorrent.swig.torrent_flags_t
import com.frostwire.jlibtorrent.swig.torrent_handle
import java.nio.ByteBuffer
import java.security.MessageDigest

enum class Operation { SOCK_READ, PARTFILE_READ, FILE_READ, FILE_WRITE }

enum class Priority(val value: Int) { IGNORE(0), NORMAL(4) }

object TorrentFlags {
    val AUTO_MANAGED: torrent_flags_t = add_torrent_params.AUTO_MANAGED
}

object Vectors {
    fun byte_vector2bytes(v: byte_vector) = v.bytes.copyOf()
    fun bytes2byte_vector(bytes: ByteArray) = byte_vector(bytes.copyOf())
}

class ErrorCode(private val message: String) {
    fun message() = message
}

class Sha1Hash(private val swig: sha1_hash) {
    fun swig() = swig
    fun toHex() = swig.to_hex()
    override fun equals(other: Any?) = other is Sha1Hash && swig == other.swig
    override fun hashCode() = swig.hashCode()
    override fun toString() = toHex()
}

class WebSeedEntry(private val url: String) {
    fun url() = url
}

class FileStorage internal constructor(
    internal val origPaths: List<String>,
    private val sizes: LongArray,
    internal val executable: BooleanArray
) {
    private val paths = origPaths.toMutableList()
    internal val offsets = LongArray(sizes.size).also { for (i in 1 until sizes.size) it[i] = it[i - 1] + sizes[i - 1] }
    internal val totalSize = sizes.sum()

    fun numFiles() = sizes.size
    fun filePath(index: Int) = paths[index]
    fun fileSize(index: Int) = sizes[index]
    fun renameFile(index: Int, newFilename: String) { paths[index] = newFilename }
}

class TorrentInfo(bytes: ByteArray) {
    private val infoHash: Sha1Hash
    private val files: FileStorage
    private var webSeeds: List<WebSeedEntry>
    internal val pieceLength: Long
    internal val pieceHashes: ByteArray

    init {
        val torrent = BENCODE.decode(bytes, Type.DICTIONARY)
        @Suppress("UNCHECKED_CAST")
        val info = torrent["info"] as Map<String, Any>
        // The hash is taken over a fresh encoding of the decoded info dictionary. An info section
        // with unsorted keys or non-canonical numbers would hash differently from libtorrent,
        // which hashes the info bytes exactly as they stand in the file.
        infoHash = Sha1Hash(sha1_hash(byte_vector(MessageDigest.getInstance("SHA-1").digest(BENCODE.encode(info)))))
        pieceLength = info["piece length"] as Long
        pieceHashes = bytesOf(info["pieces"])
        val name = text(info["name"])
        val entries = info["files"] as List<*>?
        files = if (entries == null) {
            FileStorage(listOf(name), longArrayOf(info["length"] as Long), booleanArrayOf(text(info["attr"] ?: "").contains('x')))
        } else {
            val maps = entries.map { it as Map<*, *> }
            FileStorage(
                maps.map { f -> (listOf(name) + (f["path"] as List<*>).map(::text)).joinToString("/") },
                maps.map { it["length"] as Long }.toLongArray(),
                maps.map { text(it["attr"] ?: "").contains('x') }.toBooleanArray()
            )
        }
        webSeeds = when (val urls = torrent["url-list"]) {
            null -> emptyList()
            is List<*> -> urls.map { WebSeedEntry(text(it)) }
            else -> listOf(WebSeedEntry(text(urls)))
        }
    }

    fun infoHash() = infoHash
    fun numFiles() = files.numFiles()
    fun files() = files
    fun webSeeds() = webSeeds
    fun setWebSeeds(seeds: List<WebSeedEntry>) { webSeeds = seeds.toList() }
    fun addUrlSeed(url: String) { webSeeds = webSeeds + WebSeedEntry(url) }
    internal fun numPieces() = pieceHashes.size / 20

    private companion object {
        val BENCODE = Bencode(true)
        fun bytesOf(value: Any?): ByteArray = (value as ByteBuffer).duplicate().let { b -> ByteArray(b.remaining()).also { b.get(it) } }
        fun text(value: Any?) = if (value is String) value else String(bytesOf(value), Charsets.UTF_8)
    }
}

class TorrentStatus internal constructor(
    private val totalWanted: Long,
    private val totalWantedDone: Long,
    val isFinished: Boolean
) {
    fun totalWanted() = totalWanted
    fun totalWantedDone() = totalWantedDone
}

class TorrentHandle(private val swig: torrent_handle) {
    val isValid: Boolean get() = !swig.task.isRemoved()

    fun infoHash() = swig.task.infoHash
    fun pause() = swig.task.pause()
    fun resume() = swig.task.resume()
    fun status() = swig.task.status()
    @Suppress("UNUSED_PARAMETER")
    fun saveResumeData(flags: Int) = swig.task.saveResumeData()
    fun swig() = swig

    companion object {
        const val FLUSH_DISK_CACHE = 1
    }
}

class AddTorrentParams(private val swig: add_torrent_params) {
    fun swig() = swig
    fun filePriorities(priorities: Array<Priority>) { swig.file_priorities = priorities.map { it.value }.toIntArray() }
    fun torrentInfo(ti: TorrentInfo) {
        swig.ti = ti
        swig.info_hash = ti.infoHash().swig()
    }
    fun flags() = swig.flags
    fun flags(flags: torrent_flags_t) { swig.flags = flags }
    fun savePath(path: String) { swig.save_path = path }
}

interface AlertListener {
    fun types(): IntArray?
    fun alert(alert: Alert<*>)
}

class SettingsPack(private val sp: settings_pack = settings_pack()) {
    fun swig() = sp
    fun downloadRateLimit(value: Int) = apply { sp.set_int(settings_pack.int_types.download_rate_limit.swigValue(), value) }
    fun uploadRateLimit(value: Int) = apply { sp.set_int(settings_pack.int_types.upload_rate_limit.swigValue(), value) }
}

class SessionParams(internal val settings: SettingsPack)

class SessionManager {
    private var engine: Engine? = null

    fun start(params: SessionParams) { engine = Engine(params.settings.swig()) }
    fun swig() = session(engine!!)
    fun addListener(listener: AlertListener) = engine!!.listeners.addIfAbsent(listener)
    fun removeListener(listener: AlertListener) = engine!!.listeners.remove(listener)
    fun find(infoHash: Sha1Hash): TorrentHandle? = engine!!.find(infoHash)?.publicHandle
    fun applySettings(settings: SettingsPack) { engine!!.settings.values.putAll(settings.swig().values) }
}
