/*
 * Runs a netty-socketio server and a QUpSocket client in one process as a runnable demonstration.
 * startServer binds the server to a free loopback port, echoes every "echo" payload back under the
 * same name, and pushes an acknowledged "news" event to each new client. main connects
 * PrintingSocket to that server. For every command-line argument it sends an echo twice, once
 * taking the raw reply and once parsed into Echo, and blocks on each reply before tearing
 * everything down.
 */
package com.mivitra.lib.library

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.Gson
import io.socket.client.IO
import org.json.JSONObject
import java.net.ServerSocket
import kotlin.system.exitProcess

/** Starts a socket.io server on 127.0.0.1 and talks to it through a QUpSocket subclass. */

data class Echo(val word: String)

/**
 * Calls callQueueRequest after every connect and reconnect, because requests emitted before the
 * connection is up are only sent once it is called.
 */
class PrintingSocket : QUpSocket() {
    override fun onConnect(vararg args: Any) { println("onConnect"); callQueueRequest() }
    override fun onReconnect(vararg args: Any) { println("onReconnect"); callQueueRequest() }
    override fun onDisconnect() = println("onDisconnect")
    override fun onReconnecting(attempts: Int) = println("onReconnecting $attempts")
    override fun onError(err: Exception?, errorCount: Int) = println("onError $err ($errorCount)")
    override fun onEvent(type: SocketType, action: String, data: Any?) = println("onEvent $type $action $data")
    override fun onSocketEvent(tag: String, message: String?, args: Any?) = println("$tag: $message")
}

fun startServer(): SocketIOServer {
    val config = Configuration()
    config.hostname = "127.0.0.1"
    // Port 0 lets the OS pick a free port, and use closes the probe socket so the server can bind
    // that number.
    config.port = ServerSocket(0).use { it.localPort }
    config.socketConfig.isReuseAddress = true
    val server = SocketIOServer(config)
    // Any::class.java accepts any payload shape, and sending it back under the event's own name is
    // what emit treats as the reply.
    server.addEventListener("echo", Any::class.java) { client, data, _ -> client.sendEvent("echo", data) }
    server.addConnectListener { client ->
        client.sendEvent("news", object : AckCallback<String>(String::class.java) {
            override fun onSuccess(result: String) = println("server: news acked with $result")
        }, mapOf("headline" to "welcome"))
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startServer()
    val socket = PrintingSocket()
    socket.connect("http://127.0.0.1:${server.configuration.port}", Gson(), IO.Options())
    socket.on("news") { println("news: ${it[0]}") }
    for (word in args) {
        // blockingFirst parks the main thread until the first reply arrives, or rethrows the error
        // if the request fails.
        val raw = socket.emit("echo", JSONObject().put("word", word)).blockingFirst()
        println("raw reply: $raw")
        val typed = socket.emit<Echo>("echo", JSONObject().put("word", word), Echo::class.java).blockingFirst()
        println("typed reply: $typed")
    }
    socket.disconnect()
    server.stop()
    // Ends the JVM regardless of any client or server threads still running.
    exitProcess(0)
}
