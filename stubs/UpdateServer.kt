package co.evnovik.app.stubs

import co.evnovik.app.preview.AppUpdater
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.json.JSONObject

/**
 * Stand-in for the app's update server, which can't be had here: a JDK HttpServer on loopback.
 * It serves GET /api/app/android as JSON {version, versionCode, href, notes} of the release it is
 * given, and the APK file it is given at the release's href path, with its Content-Length.
 * Requests for AppUpdater.UPDATE_API's host are routed to it, the way the device's network would
 * reach the real server; once it is closed, that host no longer answers.
 */
class UpdateServer(release: AppUpdater.Release, apk: ByteArray) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        val files = mapOf(URI(release.href).path to apk, URI(AppUpdater.UPDATE_API).path to JSONObject()
            .put("version", release.version).put("versionCode", release.versionCode)
            .put("href", release.href).put("notes", release.notes).toString().toByteArray())
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        route()
        System.setProperty(PORT, server.address.port.toString())
    }

    override fun close() {
        System.clearProperty(PORT)
        server.stop(0)
    }

    /** Sends https requests for the update host to the server's loopback port. */
    private class Route : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty(PORT)
            if (u.host != URI(AppUpdater.UPDATE_API).host || port == null) throw IOException("${u.host} is not answering")
            return URL("http", InetAddress.getLoopbackAddress().hostAddress, port.toInt(), u.file).openConnection()
        }
    }

    companion object {
        private const val PORT = "evnovik.update.port"

        /**
         * The factory can be set once per JVM, and outlives Robolectric's class loaders, so a
         * system property marks it as set.
         */
        private fun route() {
            if (System.getProperty("$PORT.routed") != null) return
            System.setProperty("$PORT.routed", "true")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Route() else null }
        }
    }
}
