/*
 * Stand-in for the launcher's web servers (news, game files, versions and the torrents' web seeds),
 * which cannot be had here: one HTTP server on 127.0.0.1 serving a content folder.
 *
 *   /resources/...                       static files; in news.json a negative "date" means
 *                                        "that many seconds ago" and is served as an epoch second
 *   /files/client/<branch>/deploy.json   the manifest, computed from the bundle folders
 *   /files/client/<branch>/torrents.bin  one .torrent per bundle (name = bundle id, url-list here)
 *   /version?b=<branch>                  each bundle id with its torrent's info hash
 *   /seed/<branch>/<bundle>/<bundle>/... web-seed requests, with Range; a one-file bundle's are /seed/<branch>/<bundle>/...
 *   anything else                        a static file under the content folder
 *
 * A branch's bundles are the folders in <content>/files/client/<branch>/, plus the game folder as
 * the platform's bundle (PlatformHelper.GAME_BUNDLE_ID). What it serves is rebuilt when a file changes.
 * Start: mvn -q test-compile exec:java -Dexec.args="PORT [CONTENT_DIR] [GAME_DIR]"
 */
package stubs.server

import com.dampcake.bencode.Bencode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import ru.ixmevan.launcher.helpers.PlatformHelper

class StubServer(port: Int, private val content: Path, private val game: Path) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    private val bencode = Bencode(true)

    private class Branch(val stamp: String, val deploy: ByteArray, val torrents: ByteArray, val versions: ByteArray)

    private val branches = HashMap<String, Branch>()

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    send(it, 500, e.toString().toByteArray())
                }
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").trimStart('/')
        val parts = path.split('/')
        when {
            path == "version" -> send(exchange, 200, branch(exchange.requestURI.query.removePrefix("b=")).versions)
            parts.size == 4 && parts[0] == "files" && parts[1] == "client" && parts[3] == "deploy.json" ->
                send(exchange, 200, branch(parts[2]).deploy)
            parts.size == 4 && parts[0] == "files" && parts[1] == "client" && parts[3] == "torrents.bin" ->
                send(exchange, 200, branch(parts[2]).torrents)
            parts.size > 3 && parts[0] == "seed" -> sendFile(exchange, bundles(parts[1])[parts[2]]?.let { dir ->
                // A bundle of one file is fetched at its file's path; a larger one at the bundle id, then the path.
                if (bundleFiles(dir).size == 1) dir.resolve(parts.drop(3).joinToString("/"))
                else dir.resolve(parts.drop(4).joinToString("/")).takeIf { parts.size > 4 && parts[3] == parts[2] }
            })
            path == "resources/news.json" -> send(exchange, 200, news())
            else -> sendFile(exchange, content.resolve(path))
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun sendFile(exchange: HttpExchange, file: Path?) {
        val base = content.toAbsolutePath().normalize()
        if (file == null || !Files.isRegularFile(file) ||
            (!file.toAbsolutePath().normalize().startsWith(base) && !file.toAbsolutePath().normalize().startsWith(game.toAbsolutePath().normalize()))) {
            return send(exchange, 404, ByteArray(0))
        }
        val size = Files.size(file)
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(size - 1) ?: (size - 1)
        if (from > to) return send(exchange, 416, ByteArray(0))
        val body = ByteArray((to - from + 1).toInt())
        RandomAccessFile(file.toFile(), "r").use { it.seek(from); it.readFully(body) }
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-$to/$size")
        send(exchange, if (range != null) 206 else 200, body)
    }

    private fun news(): ByteArray {
        val now = System.currentTimeMillis() / 1000
        val posts = Json.parseToJsonElement(Files.readString(content.resolve("resources/news.json"))) as JsonArray
        return JsonArray(posts.map { post ->
            val date = ((post as JsonObject)["date"] as JsonPrimitive).long
            JsonObject(post + ("date" to JsonPrimitive(if (date < 0) now + date else date)))
        }).toString().toByteArray()
    }

    private fun bundles(branch: String): Map<String, Path> {
        val dir = content.resolve("files/client").resolve(branch)
        val found = if (Files.isDirectory(dir)) Files.list(dir).use { s -> s.filter(Files::isDirectory).toList() } else emptyList()
        return found.associateBy { it.fileName.toString() } + (PlatformHelper.GAME_BUNDLE_ID to game)
    }

    private fun bundleFiles(dir: Path): List<Path> = Files.walk(dir).use { s ->
        s.filter(Files::isRegularFile).map { dir.relativize(it) }.toList()
    }.sortedBy { it.toString() }

    @Synchronized
    private fun branch(name: String): Branch {
        val bundles = bundles(name).toSortedMap()
        val stamp = bundles.entries.joinToString { (id, dir) ->
            id + bundleFiles(dir).joinToString { "$it:${Files.size(dir.resolve(it))}:${Files.getLastModifiedTime(dir.resolve(it))}" }
        }
        branches[name]?.takeIf { it.stamp == stamp }?.let { return it }

        val deploy = buildJsonObject {
            for ((id, dir) in bundles) put(id, buildJsonArray {
                for (file in bundleFiles(dir)) add(buildJsonObject {
                    val local = file.joinToString("/")
                    put("remote", "$id/$local")
                    put("local", local)
                    put("verify", true)
                    put("checksum", hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(dir.resolve(file)))))
                    put("timestamp", timestamp(dir.resolve(file)))
                    put("size", Files.size(dir.resolve(file)))
                })
            })
        }
        val torrents = ByteArrayOutputStream()
        val versions = ByteArrayOutputStream()
        DataOutputStream(torrents).use { t ->
            DataOutputStream(versions).use { v ->
                for ((id, dir) in bundles) {
                    val (bytes, infoHash) = torrent(id, dir, "http://127.0.0.1:$port/seed/$name")
                    t.writeUTF(id)
                    t.writeInt(bytes.size)
                    t.write(bytes)
                    v.writeUTF(id)
                    v.write(infoHash)
                }
            }
        }
        return Branch(stamp, deploy.toString().toByteArray(), torrents.toByteArray(), versions.toByteArray())
            .also { branches[name] = it }
    }

    /** The timestamp embedded in .rvmp/.rvsa/.rmap files (little-endian, after the header), else the mtime. */
    private fun timestamp(file: Path): Long {
        val ext = file.fileName.toString().substringAfterLast('.', "").lowercase()
        if (ext !in setOf("rvmp", "rvsa", "rmap")) return Files.getLastModifiedTime(file).toMillis() / 1000
        val skip = 4 + if (ext == "rmap") 1 else 4
        val bytes = Files.readAllBytes(file)
        return Integer.toUnsignedLong(ByteBuffer.wrap(bytes, skip, 4).order(ByteOrder.LITTLE_ENDIAN).int)
    }

    private fun torrent(id: String, dir: Path, seed: String): Pair<ByteArray, ByteArray> {
        val files = bundleFiles(dir)
        val all = ByteArrayOutputStream()
        files.forEach { all.write(Files.readAllBytes(dir.resolve(it))) }
        val data = all.toByteArray()
        val pieces = ByteArrayOutputStream()
        for (start in data.indices step PIECE_LENGTH) {
            pieces.write(MessageDigest.getInstance("SHA-1").digest(data.copyOfRange(start, minOf(start + PIECE_LENGTH, data.size))))
        }
        val info = mapOf(
            "name" to id,
            "piece length" to PIECE_LENGTH,
            "pieces" to ByteBuffer.wrap(pieces.toByteArray()),
            "files" to files.map { file ->
                val entry = mapOf("length" to Files.size(dir.resolve(file)), "path" to file.map { it.toString() })
                if (Files.isExecutable(dir.resolve(file))) entry + ("attr" to "x") else entry
            }
        )
        val infoHash = MessageDigest.getInstance("SHA-1").digest(bencode.encode(info))
        return bencode.encode(mapOf("info" to info, "url-list" to listOf(seed))) to infoHash
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        const val PIECE_LENGTH = 16 * 1024
    }
}

fun main(args: Array<String>) {
    val server = StubServer(
        args.getOrNull(0)?.toInt() ?: 8080,
        Paths.get(args.getOrNull(1) ?: "stubs/server/content"),
        Paths.get(args.getOrNull(2) ?: "stubs/game")
    ).start()
    println("Stand-in server on http://127.0.0.1:${server.port}")
}
