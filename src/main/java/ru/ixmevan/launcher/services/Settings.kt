package ru.ixmevan.launcher.services

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import ru.ixmevan.launcher.services.download.ClientBranch

/** The launcher's settings, read from settings.json in the working folder; defaults when it is absent. */
object Settings {
    @Serializable
    private class Data(
        val clientBranch: ClientBranch = ClientBranch.MAIN,
        val gameDir: String = "game",
        val downloadRateLimitKbps: Int = 0,
        val uploadRateLimitKbps: Int = 0,
        val serverUrl: String = "",
        val routeProbeHost: String = "1.1.1.1"
    )

    private val FILE: Path = Paths.get("settings.json")
    private val DEFAULTS = Data()

    var clientBranch = DEFAULTS.clientBranch
    var gameDirPath: Path = Paths.get(DEFAULTS.gameDir)
    var downloadRateLimitKbps = DEFAULTS.downloadRateLimitKbps
    var uploadRateLimitKbps = DEFAULTS.uploadRateLimitKbps
    /** When set (e.g. http://127.0.0.1:8080), replaces scheme, host and port of every request. */
    var serverUrl = DEFAULTS.serverUrl
    /** The host whose route picks the torrent session's listen address; no packet is sent to it. */
    var routeProbeHost = DEFAULTS.routeProbeHost

    val currentGameDirPath: Path
        get() = gameDirPath.resolve(clientBranch.value)

    fun load() {
        val data = if (Files.exists(FILE)) Json.decodeFromString<Data>(Files.readString(FILE)) else DEFAULTS
        clientBranch = data.clientBranch
        gameDirPath = Paths.get(data.gameDir)
        downloadRateLimitKbps = data.downloadRateLimitKbps
        uploadRateLimitKbps = data.uploadRateLimitKbps
        serverUrl = data.serverUrl
        routeProbeHost = data.routeProbeHost
    }
}
