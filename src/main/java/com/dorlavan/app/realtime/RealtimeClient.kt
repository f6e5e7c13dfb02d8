/*
 * Opens a WebSocket to the configured Reverb host and subscribes to every given channel once the
 * socket opens. Application events go to onEvent, and lifecycle changes are reported as short
 * strings through onStatus. Both callbacks run on OkHttp's socket thread, not on the caller's
 * thread. The socket is kept in ws so that disconnect can close it.
 */
package com.dorlavan.app.realtime

import com.dorlavan.app.core.Config
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Laravel Reverb (Pusher-protokol) ga ulanadigan nozik WebSocket mijozi.
 */
class RealtimeClient(
    private val http: OkHttpClient,
    private val onEvent: (eventType: String, data: JSONObject) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    private var ws: WebSocket? = null

    fun connect(channels: List<String>) {
        val url = "${Config.reverbScheme}://${Config.reverbHost}:${Config.reverbPort}/app/${Config.reverbKey}" +
            "?protocol=7&client=android&version=1.0"

        val req = Request.Builder().url(url).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onStatus("connected")
                // Aniq kanallarga obuna bo'lamiz.
                channels.forEach { subscribe(webSocket, it) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Malformed JSON is swallowed here. Because runCatching is inline, the return
                // below leaves onMessage itself and skips protocol frames.
                runCatching {
                    val frame = JSONObject(text)
                    val event = frame.optString("event")
                    if (event.startsWith("pusher:") || event.startsWith("pusher_internal:")) return
                    val dataStr = frame.optString("data")
                    // The data field arrives as a JSON-encoded string and is parsed a second time;
                    // a missing or empty field gives an empty object.
                    val data = if (dataStr.isNotEmpty()) JSONObject(dataStr) else JSONObject()
                    // An eventType inside the payload wins over the frame name: with event "E" and
                    // data {"eventType":"x"}, onEvent gets "x".
                    onEvent(data.optString("eventType", event), data)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { onStatus("closing") }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onStatus("error: ${t.message}")
            }
        })
    }

    private fun subscribe(webSocket: WebSocket, channel: String) {
        webSocket.send(JSONObject().apply {
            put("event", "pusher:subscribe")
            put("data", JSONObject().put("channel", channel))
        }.toString())
    }

    fun disconnect() {
        // 1000 is the WebSocket normal-closure code.
        ws?.close(1000, "bye")
        ws = null
    }
}
