// Stand-in for the Laravel Reverb gateway: a WebSocket endpoint at /app/{key} on 127.0.0.1 speaking
// the Pusher protocol (7) as RealtimeClient uses it, through OkHttp's MockWebServer. An unknown key
// is refused with pusher:error and a close. publish() sends an event to the sockets subscribed to a
// channel, as the app's backend would.
package com.dorlavan.app.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ReverbServer(val key: String = "local-reverb-key") : Closeable {
    /** The channels that each open socket subscribed to. */
    private val sockets = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().withWebSocketUpgrade(Gateway(request.requestUrl?.pathSegments == listOf("app", key)))
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private inner class Gateway(private val knownKey: Boolean) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!knownKey) {
                send(webSocket, "pusher:error", null, JSONObject().put("message", "Application does not exist").put("code", 4001))
                webSocket.close(4001, "Application does not exist")
                return
            }
            sockets[webSocket] = ConcurrentHashMap.newKeySet()
            send(webSocket, "pusher:connection_established", null,
                JSONObject().put("socket_id", "${sockets.size}.${System.nanoTime()}").put("activity_timeout", 30))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            // Every client event other than pusher:subscribe is dropped, so pusher:ping gets no
            // pusher:pong and pusher:unsubscribe keeps the channel, unlike Reverb, which handles
            // both.
            if (frame.optString("event") != "pusher:subscribe") return
            val channel = frame.optJSONObject("data")?.optString("channel") ?: return
            // Any channel is joined without an auth signature, whereas Reverb requires one for
            // private- and presence- channels.
            sockets[webSocket]?.add(channel)
            send(webSocket, "pusher_internal:subscription_succeeded", channel, JSONObject())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
    }

    fun subscribed(channel: String) = sockets.values.any { channel in it }

    fun publish(channel: String, event: String, data: JSONObject) =
        sockets.filterValues { channel in it }.keys.forEach { send(it, event, channel, data) }

    private fun send(webSocket: WebSocket, event: String, channel: String?, data: JSONObject) =
        webSocket.send(JSONObject().put("event", event).put("channel", channel).put("data", data.toString()).toString())

    override fun close() = server.shutdown()
}
