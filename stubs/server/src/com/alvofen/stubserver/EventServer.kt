// Stands in for the event server, which can't be had here: the HTTP side of the stub server.
// It answers the API under url (form posts, multipart when a photo goes along) and serves the
// placeholder files of files/ and the uploaded photos.
package com.alvofen.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * `EventServer().start()` serves on 127.0.0.1 at a free port; [url] is the value that the
 * app's `app.url` takes. Each instance starts from the seed data; changes last until [stop].
 */
class EventServer(minVersion: String = "1.0", seedPath: String = "stubs/server/seed.json") {
    private val seedFile = File(seedPath)
    private val filesDir = File(seedFile.absoluteFile.parentFile, "files")
    private val store = Store(seedFile)
    private val requests = Requests(store, minVersion)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The lowest app version (`a_ver`) answered; older ones get LATEST_VERSION_DOWNLOAD. */
    var minVersion: String
        get() = requests.minVersion
        set(value) { requests.minVersion = value }

    /** Like "http://127.0.0.1:PORT/api/"; the app posts to url + name. */
    val url: String get() = root() + "api/"

    private fun root() = "http://127.0.0.1:${checkNotNull(server) { "EventServer not started" }.address.port}/"

    fun start(): EventServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        server = s
        requests.root = root()
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** The device_token that the account's requests carried last; null when none did. */
    fun deviceToken(email: String): String? = synchronized(requests) { store.user(email)?.opt("device_token") as String? }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val name = path.substringAfter('/').substringAfter('/')
            val notFound = Triple(404, "text/plain", "Not found: $path".toByteArray())
            val (code, type, body) = when {
                path.startsWith("/api/") -> {
                    val (params, file) = form(ex.requestHeaders.getFirst("Content-Type").orEmpty(), ex.requestBody.readBytes())
                    synchronized(requests) { requests.handle(name, params, file) }
                        ?.let { Triple(200, "application/json; charset=utf-8", it.toString().toByteArray()) } ?: notFound
                }
                path.startsWith("/files/") -> File(filesDir, name).takeIf { '/' !in name && it.isFile }
                    ?.let { Triple(200, contentType(name), it.readBytes()) } ?: notFound
                path.startsWith("/uploads/") -> synchronized(requests) { store.uploads[name] }
                    ?.let { Triple(200, contentType(name), it.bytes) } ?: notFound
                else -> notFound
            }
            ex.responseHeaders.set("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun contentType(name: String) = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    /** The form fields of a urlencoded or multipart body, and the multipart `image` file part. */
    private fun form(type: String, body: ByteArray): Pair<Map<String, String>, Upload?> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
            ?: return body.toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2)
                decode(kv[0]) to decode(kv.getOrElse(1) { "" })
            } to null
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back.
        val params = HashMap<String, String>()
        var file: Upload? = null
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val head = part.substring(0, split)
            val data = part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val field = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName == null) params[field] = data.toString(Charsets.UTF_8)
            else if (field == "image") file = Upload(fileName, data)
        }
        return params to file
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}
