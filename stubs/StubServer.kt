// Stand-in for the caller's API server, used by the example and the tests: a small HTTP server
// on the JDK's com.sun.net.httpserver at 127.0.0.1, on a free port. It answers every request
// with JSON computed from that request: its method, its path with the query, the referer and
// token headers, and its body as received. A path /status/<code> is answered with that status.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class StubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            val answer = Gson().toJson(mapOf(
                    "method" to exchange.requestMethod,
                    "path" to uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""),
                    "referer" to exchange.requestHeaders.getFirst("referer"),
                    "token" to exchange.requestHeaders.getFirst("token"),
                    "body" to exchange.requestBody.readBytes().decodeToString()
            )).toByteArray()
            val status = uri.path.removePrefix("/status/").toIntOrNull() ?: 200
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
