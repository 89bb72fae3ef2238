/*
 * Stand-in for the ring maker's firmware server, which can't be had here: a small working replacement
 * on the JDK's HTTP server. It holds the newest firmware version of each check type and answers the
 * SDK's FirmwareChecker (GET ?version=…&type=NORMAL|BETA) with {"version": the newest of that type};
 * an unknown type is a 404. The SDK finds it through the setting caltenex.firmware.url.
 * Start: mvn -q test-compile exec:java -Dmain=com.calvito.stubs.firmware.FirmwareServerKt [-Dexec.args="PORT"]
 */
package com.calvito.stubs.firmware

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

fun main(args: Array<String>) {
    val port = FirmwareServer().start(args.getOrNull(0)?.toInt() ?: 8090)
    println("stand-in firmware server: -Dcaltenex.firmware.url=http://127.0.0.1:$port/firmware")
}

class FirmwareServer(val latest: MutableMap<String, String> = mutableMapOf("NORMAL" to "RING-1.5.0", "BETA" to "RING-1.6.0-beta")) {
    /** Versions asked about, in order. */
    val asked = mutableListOf<String>()
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1:[port] (0 = a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/firmware") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            synchronized(asked) { asked += q["version"].orEmpty() }
            val version = latest[q["type"]]
            val body = (if (version == null) "{\"error\":\"unknown type\"}" else "{\"version\":\"$version\"}").toByteArray()
            ex.sendResponseHeaders(if (version == null) 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() = server?.stop(0)
}
