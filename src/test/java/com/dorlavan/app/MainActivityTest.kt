package com.dorlavan.app

import com.dorlavan.app.core.TokenStore
import com.dorlavan.app.realtime.RealtimeClient
import com.dorlavan.app.start.Device
import com.dorlavan.app.stubs.GoogleSignInStub
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun Device.signIn(email: String, password: String) {
        type("Email", email); type("Password", password); press("Sign in (email)")
    }

    /**
     * requestCount counts every request since the server started, and takeRequest removes one each
     * time, so call this only once per Device.
     */
    private fun Device.requests(): List<RecordedRequest> = List(api.server.requestCount) { api.server.takeRequest() }

    private fun Device.log() = texts().dropWhile { it != "Live events" }.drop(1)

    private fun Device.signInLive() {
        // The key must be set before sign-in for the app to connect, and publish reaches only
        // subscribed sockets, so waiting for user.1 keeps published events from being lost.
        realtimeOn()
        signIn("ada@example.com", "lovelace1")
        assertTrue(waitFor { reverb.subscribed("user.1") })
    }

    private fun Device.assertForm() = assertTrue(texts().containsAll(listOf("Email", "Password", "Sign in (email)", "Sign in with Google")))

    @Test fun startShowsSignInScreen() = Device().use { d ->
        assertEquals(listOf("Dorlavan", "Sign in to Dorlavan", "Email", "Password", "Sign in (email)", "Sign in with Google", "Live events"), d.texts())
    }

    @Test fun emailSignInShowsUserAndTierAfterOneMeCallWithBearerToken() = Device().use { d ->
        d.signIn(" ada@example.com ", "lovelace1")
        d.await("Signed in as ada (pro)")
        // Settling first lets a late second /me call land before the count.
        d.settle()
        val me = d.requests().filter { it.path == "/api/v1/me" }
        assertEquals(1, me.size)
        assertEquals("Bearer ${TokenStore(d.app).apiToken}", me[0].getHeader("Authorization"))
    }

    @Test fun refusedSignInShowsServerErrorAndKeepsFormAndStoredToken() = Device().use { d ->
        TokenStore(d.app).apiToken = "earlier"
        d.signIn("ada@example.com", "wrong")
        d.await("Login failed: HTTP 401 Invalid credentials")
        d.signIn("ada@example.com", "")
        d.await("Login failed: HTTP 422")
        d.assertForm()
        assertEquals("earlier", TokenStore(d.app).apiToken)
    }

    @Test fun googleSignInSignsInTheDeviceAccount() = Device().use { d ->
        GoogleSignInStub.account = "alan@example.com"
        d.press("Sign in with Google")
        d.await("Signed in as alan (free)")
    }

    @Test fun googleSignInWithoutAccountFails() = Device().use { d ->
        d.press("Sign in with Google")
        d.await("Google sign-in failed: ")
        d.assertForm()
    }

    @Test fun savedSessionSignsInAfterRestartUntilTheServerRevokesIt() = Device().use { d ->
        d.signIn("ada@example.com", "lovelace1")
        d.await("Signed in as ada (pro)")
        d.restart()
        d.await("Signed in as ada (pro)")
        d.api.revoke(TokenStore(d.app).apiToken!!)
        d.restart()
        d.await("Session invalid — sign in again")
        d.assertForm()
    }

    @Test fun signOutClearsTokenAndShowsForm() = Device().use { d ->
        d.signIn("ada@example.com", "lovelace1")
        d.await("Signed in as ada (pro)")
        d.press("Sign out")
        d.await("Signed out")
        d.assertForm()
        assertNull(TokenStore(d.app).apiToken)
    }

    @Test fun liveEventsAreLoggedNewestFirstWithoutProtocolFrames() = Device().use { d ->
        d.signInLive()
        d.publish("user.1", "GiftSent", "Bob")
        d.publish("user.1", "UserFollowed", "Cy")
        d.await("UserFollowed — Cy")
        // [connected] is the oldest line, at the bottom, and no subscription or connection frame
        // may appear.
        assertEquals(listOf("UserFollowed — Cy", "GiftSent — Bob", "[connected]"), d.log())
    }

    @Test fun placeholderKeyShowsNoticeOnceAndAsksNoRealtimeToken() = Device().use { d ->
        d.signIn("ada@example.com", "lovelace1")
        d.await("Signed in as ada (pro)")
        d.settle()
        assertEquals(listOf("Live events stream once the realtime gateway (Reverb) is enabled."), d.log())
        assertTrue(d.requests().none { it.path == "/api/v1/realtime/token" })
    }

    @Test fun giftAndFollowEventsAreSpokenOthersNot() = Device().use { d ->
        d.signInLive()
        d.publish("user.1", "giftSent", "Bob")
        d.publish("user.1", "CommentPosted", "Di")
        d.publish("user.1", "NewFollower", "Cy")
        d.await("NewFollower — Cy")
        // Only the gift and follow events are spoken, the lower-case giftSent and the NewFollower
        // name included, each in its log line form.
        assertEquals(listOf("giftSent — Bob", "NewFollower — Cy"), d.spoken)
    }

    @Test fun realtimeClientTakesEventTypeFromDataAndDropsFramesThatAreNotJson() {
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("not json")
                // The event type sits inside data, a JSON string, not in the frame's event name.
                webSocket.send(JSONObject().put("event", "App\\Events\\Live").put("data", """{"eventType":"GiftSent"}""").toString())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        System.setProperty("dorlavan.reverbScheme", "ws")
        System.setProperty("dorlavan.reverbHost", server.hostName)
        System.setProperty("dorlavan.reverbPort", server.port.toString())
        val events = LinkedBlockingQueue<String>()
        // Both callbacks fill one queue, events by type and status as [status], so their order is
        // checked.
        val client = RealtimeClient(OkHttpClient(), { type, _ -> events.add(type) }, { events.add("[$it]") })
        client.connect(emptyList())
        // This server sends no pusher:connection_established, so [connected] comes from the socket
        // opening; a report of the bad frame would come second.
        assertEquals(listOf("[connected]", "GiftSent"), listOf(events.poll(10, SECONDS), events.poll(10, SECONDS)))
        client.disconnect()
        server.shutdown()
    }
}
