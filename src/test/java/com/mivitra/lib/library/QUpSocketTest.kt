/*
 * Runs a real socket.io server on a free loopback port against a RecordingSocket, whose callbacks
 * append strings to a log that tests poll with awaitIn. RxJava's computation scheduler is swapped
 * for a TestScheduler, so request timeouts fire only when a test advances virtual time. The
 * server's authorization listener blocks on handshakeGate, which lets a test keep the client
 * unconnected while it emits. The server records what it receives in received, in arrival order.
 * It replies to "echo" with the same payload, answers "reply" with a fixed map and never answers
 * "silent".
 */
package com.mivitra.lib.library

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import io.socket.client.IO
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class QUpSocketTest {
    /**
     * Logs each callback as a short string. onEvent also keeps non-null payloads keyed like
     * "RECEIVED reply", and onSocketEvent logs only the message, for example "socket connected".
     */
    class RecordingSocket : QUpSocket() {
        val log = CopyOnWriteArrayList<String>()
        val data = ConcurrentHashMap<String, Any>()
        override fun onConnect(vararg args: Any) { log += "connect" }
        override fun onReconnect(vararg args: Any) { log += "reconnect" }
        override fun onDisconnect() { log += "disconnect" }
        override fun onReconnecting(attempts: Int) { log += "reconnecting" }
        override fun onError(err: Exception?, errorCount: Int) { log += "error ${err != null} $errorCount" }
        override fun onEvent(type: SocketType, action: String, data: Any?) {
            if (data != null) this.data["$type $action"] = data
            log += "$type $action"
        }
        override fun onSocketEvent(tag: String, message: String?, args: Any?) { log += "$message" }
    }

    private val scheduler = TestScheduler()
    private val config = Configuration()
    private lateinit var server: SocketIOServer
    /**
     * A count of zero lets every handshake pass at once; tests reassign it to a count of one
     * before connecting to hold the handshake until countDown.
     */
    private var handshakeGate = CountDownLatch(0)
    private val received = CopyOnWriteArrayList<String>()
    private val socket = RecordingSocket()

    @BeforeEach
    fun start() {
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        // Trampoline runs new-thread work synchronously on the subscribing thread.
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        config.hostname = "127.0.0.1"
        config.port = ServerSocket(0).use { it.localPort }
        config.socketConfig.isReuseAddress = true
        // Reads the field at handshake time, so a gate assigned after start still takes effect.
        config.setAuthorizationListener { handshakeGate.await(); true }
        server = startServer()
    }

    /**
     * Reuses config, so a restarted server binds the same port and the client can reconnect to it.
     */
    private fun startServer(): SocketIOServer {
        val server = SocketIOServer(config)
        for (name in listOf("echo", "reply", "silent")) {
            server.addEventListener(name, Any::class.java) { client, data, _ ->
                received += "$name $data"
                if (name == "echo") client.sendEvent(name, data)
                if (name == "reply") client.sendEvent(name, mapOf("answer" to 42))
            }
        }
        server.start()
        return server
    }

    @AfterEach
    fun stop() {
        socket.disconnect()
        server.stop()
        // Restores the default schedulers so the TestScheduler does not leak into other tests.
        RxJavaPlugins.reset()
    }

    private fun connect(options: IO.Options = IO.Options()) =
        socket.connect("http://127.0.0.1:${config.port}", Gson(), options)

    /**
     * Polls every 20 ms for up to 10 s and fails with the list's contents, since callbacks arrive
     * on socket threads.
     */
    private fun awaitIn(list: List<String>, entry: String) {
        val end = System.currentTimeMillis() + 10000
        while (entry !in list) {
            assertTrue(System.currentTimeMillis() < end, "no '$entry' in $list")
            Thread.sleep(20)
        }
    }

    private fun connected() { connect(); awaitIn(socket.log, "connect") }

    /**
     * single() throws unless exactly one client is connected.
     */
    private fun push(event: String) = server.allClients.single().sendEvent(event)

    @Test
    fun `connect, reconnect after a server restart, disconnect, and a failed connect`() {
        connected()
        assertTrue(socket.connected())
        assertTrue(socket.id() != null)
        awaitIn(socket.log, "socket connected")
        socket.log.clear()
        server.stop()
        server = startServer()
        awaitIn(socket.log, "reconnect")
        awaitIn(socket.log, "socket connected")
        // A reconnection must report onReconnect only, never onConnect again.
        assertFalse("connect" in socket.log)
        socket.log.clear()
        socket.disconnect()
        awaitIn(socket.log, "disconnect")
        assertFalse(socket.connected())

        // A fresh free port has no listener, and with reconnection off the single failure must
        // reach onError as a non-null exception with count 1.
        config.port = ServerSocket(0).use { it.localPort }
        socket.log.clear()
        connect(IO.Options().apply { reconnection = false })
        awaitIn(socket.log, "error true 1")
        assertFalse(socket.connected())
    }

    @Test
    fun `server pushes reach raw and typed listeners and are acked`() {
        connected()
        val got = CopyOnWriteArrayList<Any>()
        val acks = CopyOnWriteArrayList<String>()
        socket.on("news") { got += it[0] }
        socket.on("empty") { got += it[0] }
        socket.on<Echo>("typed", { got += it[0] }, Echo::class.java)
        val client = server.allClients.single()
        client.sendEvent("news", object : AckCallback<String>(String::class.java) {
            override fun onSuccess(result: String) { acks += result }
        }, mapOf("headline" to "hi"))
        client.sendEvent("empty")
        client.sendEvent("typed", mapOf("word" to "w"))
        // "ON typed" belongs to the last of the three pushes, so the raw listeners have already
        // run.
        awaitIn(socket.log, "ON typed")
        assertEquals("{\"headline\":\"hi\"}", got[0].toString())
        // A push with no payload reaches the listener as an empty JSON object.
        assertEquals("{}", got[1].toString())
        assertEquals(Echo("w"), got[2])
        // The client acknowledges the push with its action name.
        awaitIn(acks, "news")
    }

    @Test
    fun `emit yields the reply and copies the request id into it`() {
        connected()
        socket.emit("echo", JSONObject().put("n", 1)).test().awaitDone(5, TimeUnit.SECONDS)
            .assertValue { it.toString() == "{\"n\":1}" }.assertComplete()
        awaitIn(socket.log, "RECEIVED echo")
        // The echo is logged exactly once as sent and once as received, in that order.
        assertEquals(listOf("SENT echo", "RECEIVED echo"), socket.log.filter { it.endsWith("echo") })

        // The x-request-id of the request must appear in the reply object alongside the server's
        // own "answer".
        socket.emit("reply", JSONObject().put("x-request-id", "r1")).test()
        awaitIn(socket.log, "RECEIVED reply")
        val reply = socket.data["RECEIVED reply"] as JSONObject
        assertEquals("r1", reply.get("x-request-id"))
        assertEquals(42, reply.get("answer"))
    }

    @Test
    fun `typed emit parses the reply with Gson and passes a String on`() {
        connected()
        socket.emit<Echo>("echo", JSONObject().put("word", "hi"), Echo::class.java).test().awaitDone(5, TimeUnit.SECONDS)
            .assertValue(Echo("hi")).assertComplete()
        // With String as the type, the reply text passes through unparsed.
        socket.emit<String>("echo", "plain text", String::class.java).test().awaitCount(1)
            .assertValue("plain text")
    }

    @Test
    fun `timeouts depend on the mode, and WOO listens for no reply`() {
        connected()
        val woo = socket.emitWOO("echo", "x").test()
        // Waiting for the later "reply" answer ensures the earlier WOO echo was processed. The
        // server did echo "x" back, yet the WOO observable must still have no value.
        socket.emit("reply", "y").test().awaitCount(1)
        assertTrue("echo x" in received)
        woo.assertNoValues()

        val on = socket.emit("silent", "a").test()
        val wool = socket.emitWOOL("wool", "b").test()
        val woe = socket.emitWOE("woe", "c").test()
        // At 30 virtual seconds the plain emit times out and logs "TIMEOUT silent", while WOOL
        // keeps waiting. WOOL fails only after 90 more seconds, and WOE never errors. Neither
        // "wool" nor "woe" has a server listener, so no reply ever comes.
        scheduler.advanceTimeBy(30, TimeUnit.SECONDS)
        on.assertError(TimeoutException::class.java)
        assertTrue("TIMEOUT silent" in socket.log)
        wool.assertNotTerminated()
        scheduler.advanceTimeBy(90, TimeUnit.SECONDS)
        wool.assertError(TimeoutException::class.java)
        woe.assertNoErrors().assertNotComplete()
    }

    @Test
    fun `requests before the connection is up wait for callQueueRequest`() {
        handshakeGate = CountDownLatch(1)
        connect()
        val held = socket.emit("echo", JSONObject().put("n", 1)).test()
        handshakeGate.countDown()
        awaitIn(socket.log, "connect")
        socket.emitWOO("silent", "mark").test()
        awaitIn(received, "silent mark")
        // The marker sent after connecting arrives alone, which shows the earlier echo is still
        // held: RecordingSocket, unlike PrintingSocket, does not call callQueueRequest on connect.
        assertEquals(listOf("silent mark"), received)
        assertFalse("SENT echo" in socket.log)

        socket.callQueueRequest()
        held.awaitDone(5, TimeUnit.SECONDS).assertValue { it.toString() == "{\"n\":1}" }.assertComplete()
        assertTrue("SENT echo" in socket.log)
    }

    @Test
    fun `clearQueue and a timeout drop held requests`() {
        handshakeGate = CountDownLatch(1)
        connect()
        // clearQueue drops this held request. The following emit is dropped instead by its
        // 30-second virtual timeout, so after callQueueRequest only the marker reaches the server.
        socket.emitWOOL("echo", "cleared").test()
        socket.clearQueue()
        socket.emit("reply", "dropped").test()
        scheduler.advanceTimeBy(30, TimeUnit.SECONDS)
        handshakeGate.countDown()
        awaitIn(socket.log, "connect")
        socket.callQueueRequest()
        socket.emitWOO("silent", "mark").test()
        awaitIn(received, "silent mark")
        assertEquals(listOf("silent mark"), received)
    }

    @Test
    fun `off removes the listeners of one action or of all`() {
        connected()
        val got = CopyOnWriteArrayList<String>()
        for (action in listOf("a", "b")) socket.on(action) { got += action }
        // off(action) must remove only that action's listener, and off() all of them, while
        // listeners added afterwards still fire.
        socket.off("a")
        push("a")
        push("b")
        awaitIn(got, "b")
        socket.off()
        socket.on("c") { got += "c" }
        push("b")
        push("c")
        awaitIn(got, "c")
        assertEquals(listOf("b", "c"), got)
    }
}
