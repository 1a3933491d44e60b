/*
 * Makes blocking HTTP GETs through one shared OkHttp client, and every URL passes through resolve
 * so the serverUrl setting can send all traffic to another server. get hands back a Result that
 * owns the open response and must be closed by the caller. download wraps that Result in use,
 * streams the body to a file in 64 KiB chunks and reports the share done.
 */
package ru.ixmevan.launcher.helpers

import java.io.Closeable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import ru.ixmevan.launcher.services.Settings

object RequestHelper {
    private val client = OkHttpClient()

    class Result(val response: Response) : Closeable {
        val body: ResponseBody get() = response.body!!

        override fun close() = response.close()
    }

    /** The setting serverUrl, when set, replaces the scheme, host and port of every request. */
    private fun resolve(url: String): HttpUrl {
        val parsed = url.toHttpUrl()
        if (Settings.serverUrl.isBlank()) {
            return parsed
        }
        val server = Settings.serverUrl.toHttpUrl()
        return parsed.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
    }

    fun get(url: String): Result {
        val response = client.newCall(Request.Builder().url(resolve(url)).build()).execute()
        // The response is closed here because a failed call never reaches the caller as a Result
        // it could close.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for ${response.request.url}")
        }
        return Result(response)
    }

    /** Saves the answer at path, reporting the share done (0..1) as it goes. */
    fun download(url: String, path: Path, progress: (Double) -> Unit) {
        get(url).use { result ->
            val total = result.body.contentLength()
            var done = 0L
            result.body.byteStream().use { input ->
                Files.newOutputStream(path).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // With an unknown length (-1) or zero, no progress is sent; e.g. 131072
                        // done of 524288 reports 0.25.
                        if (total > 0) progress(done.toDouble() / total)
                    }
                }
            }
        }
    }
}
