/*
 * Wraps a Socket.IO client in an abstract base that turns emits into RxJava Observables, with a
 * timeout per action and a queue for messages sent while offline. connect builds the socket and
 * sends its lifecycle events through handleEvent. handleEvent keeps the connected and isConnecting
 * flags, limits connect and error callbacks to one per second, and calls the abstract hooks that
 * subclasses implement. request and requestTyped register a one-shot reply listener, start a timer
 * keyed by action, and then either emit at once or park the message in queue until
 * callQueueRequest runs. Timers and queued messages are both keyed by action name, so a second
 * request for the same action replaces the first one's timer and queued message.
 */
package com.mivitra.lib.library

import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.lang.reflect.Type
import java.net.URISyntaxException
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

abstract class QUpSocket {
    /**
     * Labels passed to onEvent: SENT when a message goes out, RECEIVED for a request's reply,
     * TIMEOUT when a request timer fires, ON for payloads delivered to listeners added through on.
     */
    protected enum class SocketType {
        SENT, RECEIVED, TIMEOUT, ON
    }

    private var socket: Socket? = null

    protected constructor() {}

    /**
     * Epoch milliseconds, where 0 means not set since the last connect; a non-zero lastConnectTime
     * marks the next connect event as a reconnect.
     */
    private var lastConnectTime : Long = 0
    private var lastDisconnectTime : Long = 0
    private var lastErrorTime : Long = 0

    /**
     * Counts errors that passed the one-second filter since the last counted connect; once it
     * exceeds 100, emitSocketEvent stops reporting.
     */
    private var errorCount : Int = 0

    /**
     * Assigned only in connect, so typed parsing needs connect to have run first.
     */
    private lateinit var gson : Gson
    var isConnecting : Boolean = false

    private var connected : Boolean = false

    /**
     * Holds at most one pending timeout per action name.
     */
    private val timers = HashMap<String, Disposable>()
    /**
     * Holds messages requested while offline, one per action, so a later message for the same
     * action overwrites an earlier one.
     */
    private val queue = ConcurrentHashMap<String, Any>()

    @Throws(URISyntaxException::class)
    fun connect(url : String, gson : Gson, options: IO.Options) {
        this.gson = gson
        // lastConnectTime is reset so the new socket's first connect reaches onConnect rather than
        // onReconnect.
        if(this.socket != null) {
            this.socket?.disconnect()
            lastConnectTime = 0
            this.socket = null
        }

        // A malformed url makes IO.socket throw URISyntaxException, as declared above.
        this.socket = IO.socket(url, options)
        // Reconnect events go through the EVENT_CONNECT branch and pass the same one-second
        // filter. Connect-error, error and reconnect-error events all go through the EVENT_ERROR
        // branch and count toward errorCount.
        this.socket!!
                .on(Socket.EVENT_CONNECT) { args ->
                    handleEvent(Socket.EVENT_CONNECT, args)

                    emitSocketEvent("SocketEvent", "socket connected", args)
                }
                .on(Socket.EVENT_CONNECTING) { args ->
                    emitSocketEvent("SocketEvent", "socket connecting", args)
                }
                .on(Socket.EVENT_CONNECT_ERROR) { args ->
                    handleEvent(Socket.EVENT_ERROR, args)

                    emitSocketEvent("SocketEvent", "socket connect error", args)
                }
                .on(Socket.EVENT_ERROR) { args ->
                    handleEvent(Socket.EVENT_ERROR, args)

                    emitSocketEvent("SocketEvent", "socket error", args)
                }
                .on(Socket.EVENT_RECONNECT) { args ->
                    handleEvent(Socket.EVENT_CONNECT, args)
                    emitSocketEvent("SocketEvent", "socket reconnect", args)
                }.on(Socket.EVENT_DISCONNECT) { args ->
                    handleEvent(Socket.EVENT_DISCONNECT, args)
                    emitSocketEvent("SocketEvent", "socket disconnect", args)
                }.on(Socket.EVENT_RECONNECTING) { args ->
                    this.handleEvent(Socket.EVENT_RECONNECTING, args)
                    emitSocketEvent("SocketEvent", "socket reconnecting", args)
                }.on(Socket.EVENT_RECONNECT_ERROR) { args ->
                    handleEvent(Socket.EVENT_ERROR, args)

                    emitSocketEvent("SocketEvent", "socket reconnect error", args)
                }

        // All listeners are attached before connect is called, so the first events are not missed.
        this.socket?.connect()
    }

    private fun handleEvent(event: String, args: Array<Any>) {
        when (event) {
            Socket.EVENT_CONNECT -> {
                this.isConnecting = false
                connected = true
                val now = System.currentTimeMillis()
                val previousConnectTime = lastConnectTime
                // The flags above are set even when the hooks are skipped. For example, a
                // reconnect event 400 ms after a connect gives 400 < 1000, so no hook runs and
                // lastConnectTime keeps its earlier value. The first connect has
                // previousConnectTime 0, so it always passes.
                if ((now - previousConnectTime) < 1000) return
                lastConnectTime = now
                lastErrorTime = 0
                errorCount = 0
                lastDisconnectTime = 0

                if (previousConnectTime > 0) {
                    //reconnect
                    onReconnect(*args)
                } else {
                    //connect
                    onConnect(*args)
                }
            }

            Socket.EVENT_ERROR -> {
                this.connected = false

                val now = System.currentTimeMillis()
                // An error within a second of the last counted one still clears connected but is
                // not counted or reported.
                if (now - lastErrorTime < 1000) return
                lastErrorTime = now
                // The safe cast gives onError null when the first argument is not an Exception;
                // args must hold at least one element.
                errorCount++
                onError(args[0] as? Exception, errorCount)
            }

            Socket.EVENT_DISCONNECT -> {
                this.lastDisconnectTime = System.currentTimeMillis()
                this.connected = false

                onDisconnect()
            }

            Socket.EVENT_RECONNECTING -> {
                this.isConnecting = true
                this.connected = false

                // onReconnecting runs only when the last counted error came more than 25000 ms
                // after the last disconnect. For example, a disconnect at 0 and an error at 30000
                // give 30000 > 25000, so the hook is called with the attempt count from args[0].
                if ((lastErrorTime - lastDisconnectTime) > RECONNECT_WINDOW) {
                    onReconnecting(args[0] as Int)
                }
            }
        }
    }

    private fun dispatchEvent(type: SocketType, action: String, message: Any?) {
        this.onEvent(type, action, message)
    }

    private fun emitSocketEvent(action: String, message: String, args: Array<Any>) {
        if (errorCount > 100) return
        // Passes the first argument, or the empty array itself when there are none.
        onSocketEvent(action, message, if (args.isNotEmpty()) args[0] else args)
    }

    /**
     * Adds a lasting listener. When more than one argument arrives, the last one is taken as the
     * server's Ack and is answered with the action name. A missing or null payload becomes an
     * empty JSONObject.
     */
    fun on(action: String, listener: Emitter.Listener): QUpSocket {
        this.socket?.on(action) { args ->
            if (args.size > 1) {
                val ack = args[args.size - 1] as Ack
                ack.call(action)
            }

            val data = if (args.isNotEmpty() && args[0] != null) args[0] else JSONObject()
            listener.call(data)
            dispatchEvent(SocketType.ON, action, data)
        }

        return this
    }


    /**
     * Same as the untyped on, but the payload is turned into a string and parsed by gson into S;
     * onEvent still gets the raw data.
     */
    fun <S: Any> on(action: String, listener: Emitter.Listener, type: Type): QUpSocket {
        this.socket?.on(action) { args ->
            if (args.size > 1) {
                val ack = args[args.size - 1] as Ack
                ack.call(action)
            }

            val data = if (args.isNotEmpty() && args[0] != null) args[0] else JSONObject()
            val obj = gson.fromJson<S>(data.toString(), type)
            listener.call(obj)
            dispatchEvent(SocketType.ON, action, data)
        }

        return this
    }

    /**
     * In every mode except WOO, a one-shot listener waits for a reply under the same action name,
     * and its arrival cancels the timer.
     */
    protected open fun request(action: String, message: Any, mode: Mode): Observable<Any> {
        return Observable.create<Any> { e ->
            if (mode != Mode.WOO) {
                this.socket?.once(action) { args ->
                    this.cancelTimer(action)

                    val data: Any = if (args.isNotEmpty() && args[0] != null) args[0] else JSONObject()
                    //complete observable before handling callbacks
                    if (!e.isDisposed) {
                        e.onNext(data)
                        e.onComplete()
                    }

                    // The id is copied into the reply after the subscriber has been notified, so
                    // the data sent with the RECEIVED event carries the request's x-request-id.
                    if (message is JSONObject && message.has("x-request-id") && data is JSONObject) {
                        data.put("x-request-id", message.get("x-request-id"))
                    }

                    dispatchEvent(SocketType.RECEIVED, action, data)
                }
            }

            // WOOL waits 120000 ms and the other modes wait 30000 ms. In WOO mode no reply
            // listener exists, so unless the Observable is disposed first, it ends with the
            // timeout error.
            this.startTimer(e, action, if(mode == Mode.WOOL) 120000 else 30000, mode, message)
            // The timer is already running, so a queued message that is not flushed by
            // callQueueRequest before the timeout is removed by onTimeout.
            if (isConnecting || !connected()) {
                queue[action] = message
            } else {
                this.socket?.emit(action, arrayOf<Any>(message), this.emitAck)
                dispatchEvent(SocketType.SENT, action, message)
            }
        }
    }


    /**
     * When timeout is false no timer starts, so the Observable ends only with a reply or on
     * disposal. A String reply is passed on unparsed and cast to S; any other reply is parsed by
     * gson using type.
     */
    protected open fun <S: Any> requestTyped(action: String, message: Any, mode: Mode, type : Type, timeout: Boolean = true): Observable<S> {
        return Observable.create<S> { emitter ->
            if (mode != Mode.WOO) {
                this.socket?.once(action) { args ->
                    this.cancelTimer(action)
                    val data: Any = if (args.isNotEmpty() && args[0] != null) args[0] else JSONObject()

                    //complete observable before handling callbacks
                    if (!emitter.isDisposed) {
                        val obj: Any? = if (data is String) data else gson.fromJson<S>(data.toString(), type)
                        emitter.onNext(obj as S)
                        emitter.onComplete()
                    }

                    if (message is JSONObject && message.has("x-request-id") && data is JSONObject) {
                        data.put("x-request-id", message.get("x-request-id"))
                    }

                    dispatchEvent(SocketType.RECEIVED, action, data)
                }
            }

            if (timeout) this.startTimer<S>(emitter, action, if(mode == Mode.WOOL) 120000 else 30000, mode, message)
            if (isConnecting || !connected()) {
                queue[action] = message
            } else {
                this.socket?.emit(action, arrayOf<Any>(message), this.emitAck)
                dispatchEvent(SocketType.SENT, action, message)
            }
        }
    }

    /**
     * ON times out with an error after 30 s. WOE's timer only removes the listener and the queued
     * message, without an error. WOOL allows 120 s.
     */
    fun emit(action: String, message: Any): Observable<Any> {
        return request(action, message, Mode.ON)
    }

    fun emitWOE(action: String, message: Any): Observable<Any> {
        return request(action, message, Mode.WOE)
    }

    fun emitWOO(action: String, message: Any): Observable<Any> {
        return request(action, message, Mode.WOO)
    }

    fun emitWOOL(action: String, message: Any): Observable<Any> {
        return request(action, message, Mode.WOOL)
    }

    fun <S : Any> emit(action: String, message: Any, clazz : Type): Observable<S> {
        return requestTyped(action, message, Mode.ON, clazz)
    }

    fun <S : Any> emitWOE(action: String, message: Any, clazz : Type): Observable<S> {
        // Unlike the untyped emitWOE, this variant starts no timer at all.
        return requestTyped(action, message, Mode.WOE, clazz, false)
    }

    fun <S : Any> emitWOO(action: String, message: Any, clazz : Type): Observable<S> {
        return requestTyped(action, message, Mode.WOO, clazz)
    }

    fun <S : Any> emitWOO(action: String, message: Any, clazz : Type, timeout: Boolean): Observable<S> {
        return requestTyped(action, message, Mode.WOO, clazz, timeout)
    }

    fun <S : Any> emitWOOL(action: String, message: Any, clazz : Type): Observable<S> {
        return requestTyped(action, message, Mode.WOOL, clazz)
    }

    fun off(action: String) {
        socket?.off(action)
    }

    fun connected() : Boolean{
        return this.connected
    }

    fun id(): String? {
        return this.socket?.id()
    }

    fun off() {
        this.socket?.off()
    }

    /**
     * Leaves timers and the queue as they are; the flags change only when the socket reports the
     * disconnect event.
     */
    open fun disconnect() {
        this.socket?.disconnect()
    }

    protected abstract fun onReconnecting(attempts: Int)
    protected abstract fun onDisconnect()
    protected abstract fun onConnect(vararg args :Any)
    protected abstract fun onReconnect(vararg args :Any)
    protected abstract fun onError(err: Exception?, errorCount: Int)
    protected abstract fun onEvent(type : SocketType, action : String, data : Any?)
    protected abstract fun onSocketEvent(tag: String, message: String?, args: Any?)

    /**
     * Replaces any pending timer for the action. The error path of the timer also ends in
     * onTimeout.
     */
    @Synchronized
    private fun <S : Any> startTimer(emitter: ObservableEmitter<S>, action: String, time : Long, mode: Mode, message: Any) {
        this.cancelTimer(action)

        val disposable : Disposable = Observable.timer(time, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .subscribe({ this.onTimeout(emitter, action, mode, message) }, { this.onTimeout(emitter, action, mode, message) })
        this.timers.put(action, disposable)
    }

    private fun <S : Any> onTimeout(emitter: ObservableEmitter<S>, action: String, mode: Mode, message: Any) {
        this.queue.remove(action)

        if (mode != Mode.WOO) {
            // off(action) removes every listener for that action, including those added through
            // on.
            this.socket?.off(action)
        }

        // In WOE mode a timeout ends quietly: the Observable is left open and no TIMEOUT event is
        // sent.
        if (mode != Mode.WOE) {
            if (!emitter.isDisposed) emitter.onError(TimeoutException("timeout"))

            dispatchEvent(SocketType.TIMEOUT, action, message)
        }
    }

    private val emitAck = Ack { }

    /**
     * Works on a copy so that messages queued during the loop wait for a later pass. The
     * two-argument remove deletes an entry only if it still holds the message that was just sent,
     * so a newer message for the same action stays queued. Pending timers keep running.
     */
    fun callQueueRequest() {
        val clone = HashMap(queue)
        clone.entries.forEach {
            val action = it.key
            val message = it.value
            this.socket?.emit(action, arrayOf<Any>(message), callQueueAck)
            dispatchEvent(SocketType.SENT, action, message)
            this.queue.remove(action, message)
        }
    }

    private val callQueueAck = Ack {  }

    fun clearQueue() {
        this.queue.clear()
    }

    /**
     * A null action disposes and clears every timer; a known action disposes and removes only its
     * own timer.
     */
    fun cancelTimer(action: String?) {
        val timer = action?.let { timers.get(it) }
        if (timer != null && action != null) {
            try {
                timer.dispose()
                timers.remove(action)
            } catch (ignored: Throwable) {}
        } else if (action == null) {
            for (disposable in timers.values) {
                disposable.dispose()
            }
            timers.clear()
        }
    }

    protected enum class Mode {
        ON, WOO, WOOL, WOE
    }

    companion object {
        private const val RECONNECT_WINDOW = 25000L
    }
}
