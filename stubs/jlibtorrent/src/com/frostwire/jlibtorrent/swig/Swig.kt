/*
 * Stand-in for jlibtorrent's SWIG layer (com.frostwire.jlibtorrent.swig), libtorrent 1.2's Java binding.
 * No Linux native of that binding can be had here, so this plain Kotlin replacement holds only the
 * members the launcher calls, backed by the small engine in Engine.kt. See README, "Stand-ins".
 */
@file:Suppress("ClassName", "FunctionName", "PropertyName")

package com.frostwire.jlibtorrent.swig

import com.dampcake.bencode.Bencode
import com.dampcake.bencode.Type
import com.frostwire.jlibtorrent.TorrentInfo
import com.frostwire.jlibtorrent.Engine
import com.frostwire.jlibtorrent.TorrentTask
import java.nio.ByteBuffer
import java.util.BitSet

class byte_vector(val bytes: ByteArray)

class sha1_hash(v: byte_vector) {
    val bytes: ByteArray = v.bytes.copyOf()
    fun op_eq(other: sha1_hash) = bytes.contentEquals(other.bytes)
    override fun equals(other: Any?) = other is sha1_hash && op_eq(other)
    override fun hashCode() = bytes.contentHashCode()
    fun to_hex() = bytes.joinToString("") { "%02x".format(it) }
}

class error_code {
    private var value = 0
    private var message = ""
    fun value() = value
    fun message() = message
    internal fun set(value: Int, message: String) {
        this.value = value
        this.message = message
    }
}

class entry(private val data: ByteArray) {
    fun bencode() = byte_vector(data)
}

class torrent_flags_t(val value: Long) {
    fun and_(other: torrent_flags_t) = torrent_flags_t(value and other.value)
    fun inv() = torrent_flags_t(value.inv())
    fun has(other: torrent_flags_t) = value and other.value != 0L
}

class add_torrent_params {
    var ti: TorrentInfo? = null
    var save_path = ""
    var file_priorities: IntArray? = null
    /**
     * By default only PAUSED and AUTO_MANAGED are set; libtorrent's default flags include others
     * as well, such as apply_ip_filter.
     */
    var flags = torrent_flags_t(PAUSED.value or AUTO_MANAGED.value)
    var info_hash = sha1_hash(byte_vector(ByteArray(20)))
    var finished_time = 0L
    /** Pieces known to be held; when set (from resume data) they are trusted and not checked. */
    var have_pieces: BitSet? = null

    companion object {
        val PAUSED = torrent_flags_t(1L shl 5)
        val AUTO_MANAGED = torrent_flags_t(1L shl 6)
        private val BENCODE = Bencode(true)

        fun create_instance() = add_torrent_params()

        fun write_resume_data(p: add_torrent_params): entry {
            val pieces = p.have_pieces ?: BitSet()
            val count = p.ti?.numPieces() ?: pieces.length()
            val map = mapOf(
                "file-format" to "libtorrent resume file",
                "info-hash" to ByteBuffer.wrap(p.info_hash.bytes),
                "finished_time" to p.finished_time,
                "pieces" to ByteBuffer.wrap(ByteArray(count) { if (pieces[it]) 1 else 0 })
            )
            return entry(BENCODE.encode(map))
        }

        fun read_resume_data(v: byte_vector, ec: error_code): add_torrent_params {
            val p = add_torrent_params()
            try {
                val map = BENCODE.decode(v.bytes, Type.DICTIONARY)
                p.info_hash = sha1_hash(byte_vector(bytesOf(map["info-hash"])))
                // A missing finished_time makes the whole read fail here; libtorrent takes 0 for
                // it.
                p.finished_time = map["finished_time"] as Long
                val pieces = bytesOf(map["pieces"])
                // A byte counts as held only when it equals 1; libtorrent looks at its lowest bit
                // alone.
                p.have_pieces = BitSet().apply { pieces.forEachIndexed { i, b -> if (b.toInt() == 1) set(i) } }
            } catch (e: Exception) {
                ec.set(1, "invalid resume data: $e")
            }
            return p
        }

        private fun bytesOf(value: Any?): ByteArray {
            val buffer = (value as ByteBuffer).duplicate()
            return ByteArray(buffer.remaining()).also { buffer.get(it) }
        }
    }
}

class settings_pack {
    internal val values = HashMap<Int, Any>()

    enum class string_types { listen_interfaces, peer_fingerprint, user_agent;
        fun swigValue() = ordinal }
    enum class int_types { active_downloads, active_seeds, alert_queue_size, max_http_recv_buffer_size,
        download_rate_limit, upload_rate_limit;
        fun swigValue() = 0x4000 + ordinal }
    enum class bool_types { ban_web_seeds, announce_to_all_trackers, announce_to_all_tiers, enable_dht,
        dont_count_slow_torrents;
        fun swigValue() = 0x8000 + ordinal }

    fun set_str(name: Int, value: String) { values[name] = value }
    fun set_int(name: Int, value: Int) { values[name] = value }
    fun set_bool(name: Int, value: Boolean) { values[name] = value }
    fun get_str(name: Int) = values[name] as? String ?: ""
    fun get_int(name: Int) = values[name] as? Int ?: 0
}

object libtorrent {
    /**
     * Returns an empty pack, so user_agent and the rate limits read as unset. libtorrent's
     * default_settings fills in every setting's default value.
     */
    fun default_settings() = settings_pack()

    /** libtorrent's peer-id prefix: "-" + two letters + four version digits + "-". */
    fun generate_fingerprint(name: String, major: Int, minor: Int, revision: Int, tag: Int) =
        "-$name$major$minor$revision$tag-"

    /**
     * A fixed string; the real call reports the version of the libtorrent it is built on.
     */
    fun version() = "1.2.0"
}

/** A torrent in the session; the handle's state lives in its engine task. */
class torrent_handle internal constructor(internal val task: TorrentTask)

class torrent_handle_vector(private val items: List<torrent_handle>) {
    fun size() = items.size.toLong()
    fun get(i: Int) = items[i]
}

class session internal constructor(internal val engine: Engine) {
    fun add_torrent(params: add_torrent_params, ec: error_code): torrent_handle? {
        return try {
            engine.add(params)
        } catch (e: Exception) {
            ec.set(1, e.message ?: e.toString())
            null
        }
    }

    fun get_torrents() = torrent_handle_vector(engine.torrents().map { it.handle })

    fun remove_torrent(h: torrent_handle) = engine.remove(h.task)
}

class save_resume_data_alert internal constructor(val params: add_torrent_params)
