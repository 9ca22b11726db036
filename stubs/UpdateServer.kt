/*
 * Stand-in for the update server (the real one is outside this project), used by the tests and
 * examples. It serves the files of one folder over HTTP on 127.0.0.1 at a free port: GET of
 * /some/path answers the file <root>/some/path (the raw, still-encoded path) with a quoted SHA-256
 * ETag, 304 when If-None-Match equals that ETag, and 404 when there is no such file inside the
 * folder. A missing file below /release-catalogs/ is answered with the header that tells the
 * catalog client there is no catalog. Every request's path and If-None-Match are recorded in
 * [requests].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class UpdateServer(private val root: File) : AutoCloseable {
  class Received(val path: String, val ifNoneMatch: String?)

  val requests = CopyOnWriteArrayList<Received>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.rawPath
    val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
    requests.add(Received(path, ifNoneMatch))
    val file = File(root, path)
    // A path that leads out of the folder (through "..") counts as a missing file.
    if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
      if (path.startsWith("/release-catalogs/")) exchange.responseHeaders.add("x-hot-updater-catalog", "none")
      exchange.sendResponseHeaders(404, -1)
      return
    }
    val bytes = file.readBytes()
    val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
    exchange.responseHeaders.add("ETag", etag)
    if (ifNoneMatch == etag) {
      exchange.sendResponseHeaders(304, -1)
      return
    }
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)
}
