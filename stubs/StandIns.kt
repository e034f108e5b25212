// Starts the stand-ins of the servers the app talks to: one HTTP server on 127.0.0.1 (free port)
// serving the project's web API (WebApiStandIn.kt), Gemini's generateContent (GeminiStandIn.kt)
// and OpenAI's image generation (OpenAIStandIn.kt), and points the app at it through the
// myrecipes.api.url, myrecipes.gemini.url and myrecipes.openai.url system properties.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StandIns {
    /** What a real server would have sent by e-mail, such as password reset tokens. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private var port = 0

    /** Starts the server once and returns its port; later calls return the same port. */
    @Synchronized
    fun start(): Int {
        if (port != 0) return port
        // The default executor runs every exchange on one thread, so the stand-ins' state needs no locks.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/") { serve(it, WebApiStandIn::handle) }
        server.createContext("/v1beta/") { serve(it, GeminiStandIn::handle) }
        server.createContext("/v1/images/generations") { serve(it, OpenAIStandIn::handle) }
        server.start()
        port = server.address.port
        System.setProperty("myrecipes.api.url", "http://127.0.0.1:$port/api")
        System.setProperty("myrecipes.gemini.url", "http://127.0.0.1:$port")
        System.setProperty("myrecipes.openai.url", "http://127.0.0.1:$port/v1/images/generations")
        return port
    }

    internal fun record(line: String) {
        log.add(line)
        println(line)
    }

    private fun serve(exchange: HttpExchange, handler: (Request) -> Reply) {
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            handler(Request(exchange.requestURI.path, query, body, exchange.requestHeaders.getFirst("Authorization")))
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", e.toString()) }.toString())
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

internal class Request(val path: String, val query: Map<String, String>, val body: String, val authorization: String?)

internal class Reply(val status: Int, val body: String)

private const val CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
private val LATIN = listOf(
    "a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t",
    "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"
)

/** Cyrillic letters to Latin ones, keeping the case of the first letter; other characters stay. */
internal fun transliterate(text: String): String = buildString {
    for (c in text) {
        val i = CYRILLIC.indexOf(c.lowercaseChar())
        when {
            i < 0 -> append(c)
            c.isUpperCase() -> append(LATIN[i].replaceFirstChar { it.uppercaseChar() })
            else -> append(LATIN[i])
        }
    }
}
