// Stand-in for the remote servers (site, streams, games API, update server): a small HTTP server on 127.0.0.1
// whose answers come from a handler written by each stand-in.
package br.com.elbefen.aurora.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI

/**
 * Runs a JDK HttpServer on a free loopback port and sends every request, whatever its path, to the
 * given handler. A null answer or a handler that throws gives a plain-text 404. HEAD gets the
 * headers but no body, and base carries the chosen port.
 */
class Serve(private val handler: (Request) -> Answer?) {
    class Request(val method: String, val uri: URI, val headers: Map<String, String>) {
        val path: String get() = uri.path
        fun query(name: String): String? = uri.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") }
    }
    class Answer(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
        constructor(text: String, type: String = "application/json") : this(200, type, text.toByteArray())
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val req = Request(ex.requestMethod, ex.requestURI, ex.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() }.mapKeys { it.key.lowercase() })
            val a = runCatching { handler(req) }.getOrNull() ?: Answer(404, "text/plain", "not found".toByteArray())
            a.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", a.type)
            val body = if (ex.requestMethod == "HEAD") ByteArray(0) else a.body
            ex.sendResponseHeaders(a.status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
            ex.close()
        }
        start()
    }
    companion object {
        /** The PNG stubs/data/img/[name], or null (404) when there is none. */
        fun image(name: String) = java.io.File("stubs/data/img", name).takeIf { name.isNotEmpty() && it.isFile }?.let { Answer(200, "image/png", it.readBytes()) }
        /** [body] as a file that answers range requests (206 with Content-Range), as video servers do. */
        fun ranged(req: Request, body: ByteArray, type: String): Answer {
            val m = Regex("""bytes=(\d+)-(\d*)""").find(req.headers["range"].orEmpty())
                ?: return Answer(200, type, body, mapOf("Accept-Ranges" to "bytes"))
            val a = m.groupValues[1].toInt()
            val b = (m.groupValues[2].toIntOrNull() ?: (body.size - 1)).coerceAtMost(body.size - 1)
            return Answer(206, type, body.copyOfRange(a, b + 1), mapOf("Content-Range" to "bytes $a-$b/${body.size}"))
        }
    }

    val base: String = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)
}
