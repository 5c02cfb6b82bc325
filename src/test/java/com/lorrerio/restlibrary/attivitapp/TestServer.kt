/*
 * A small HTTP server on 127.0.0.1 for the REST tests (the JDK's): each "METHOD /path" route
 * answers from its list of (status, body) in turn, repeating the last; every request is recorded.
 */
package com.lorrerio.restlibrary.attivitapp

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TestServer : AutoCloseable {
    class Request(val route: String, val query: String?, val token: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val answers = ConcurrentHashMap<String, MutableList<Pair<Int, String>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val route = exchange.requestMethod + " " + exchange.requestURI.path
            requests.add(Request(route, exchange.requestURI.rawQuery, exchange.requestHeaders.getFirst(RestService.TOKEN_HEADER),
                exchange.requestBody.readBytes().decodeToString()))
            val list = answers[route]
            val (status, body) = synchronized(this) {
                when {
                    list == null -> 404 to """{"error":true,"message":"no route"}"""
                    list.size > 1 -> list.removeAt(0)
                    else -> list[0]
                }
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun answer(route: String, vararg list: Pair<Int, String>) {
        answers[route] = list.toMutableList()
    }

    fun requestsTo(route: String) = requests.filter { it.route == route }

    override fun close() = server.stop(0)
}

/** A callback that keeps what it was told. */
class Result<T> : com.lorrerio.restlibrary.utils.GenericCallback<T> {
    @Volatile var done = false
    var value: T? = null
    var code: Int? = null
    var message: String? = null

    override fun success(t: T) { value = t; done = true }
    override fun failure(error_code: Int?, message: String?) { code = error_code; this.message = message; done = true }
}

/** Runs the main looper until the condition holds (callbacks arrive there), at most 10 s. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out", condition())
}
