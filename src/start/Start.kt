// The start: runs MainActivity under Robolectric (the host) with the stand-ins of stubs/, does the
// steps given on its command line and prints after each one the texts on the screen and what was
// spoken. Device is the host's part; the tests drive the app through it too.
package com.dorlavan.app.start

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import com.dorlavan.app.core.TokenStore
import com.dorlavan.app.stubs.AndroidKeyStoreStub
import com.dorlavan.app.stubs.ApiServer
import com.dorlavan.app.stubs.GoogleSignInStub
import com.dorlavan.app.stubs.ReverbServer
import com.dorlavan.app.ui.MainActivity
import java.io.Closeable
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** Steps: see the README. */
fun main(args: Array<String>) {
    System.setProperty("dorlavan.steps", args.joinToString("\n"))
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() = Device().use { d ->
        val args = ArrayDeque(System.getProperty("dorlavan.steps").split("\n").filter { it.isNotEmpty() })
        d.show("start")
        while (args.isNotEmpty()) {
            val step = args.removeFirst()
            val a = List(mapOf("type" to 2, "press" to 1, "account" to 1, "publish" to 3)[step] ?: 0) { args.removeFirst() }
            when (step) {
                "type" -> d.type(a[0], a[1])
                "press" -> d.press(a[0])
                "restart" -> d.restart()
                "revoke" -> d.api.revoke(TokenStore(d.app).apiToken.orEmpty())
                "realtime" -> d.realtimeOn()
                "account" -> GoogleSignInStub.account = a[0]
                "publish" -> d.publish(a[0], a[1], a[2])
                else -> error("unknown step: $step")
            }
            d.settle()
            d.show((listOf(step) + a).joinToString(" "))
        }
    }
}

/** MainActivity on the host, with the API and Reverb stand-ins and the device's stand-ins. */
class Device : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val api = ApiServer(File("stubs/accounts.txt"))
    val reverb = ReverbServer()
    private lateinit var activity: ActivityController<MainActivity>

    init {
        System.setProperty("dorlavan.baseUrl", api.server.url("/").toString())
        System.setProperty("dorlavan.reverbScheme", "ws")
        System.setProperty("dorlavan.reverbHost", reverb.server.hostName)
        System.setProperty("dorlavan.reverbPort", reverb.server.port.toString())
        System.clearProperty("dorlavan.reverbKey")
        AndroidKeyStoreStub.install()
        GoogleSignInStub.register(app)
        launch()
    }

    fun realtimeOn() { System.setProperty("dorlavan.reverbKey", reverb.key) }

    /** Publishes an event by the named actor, as the app's backend would. */
    fun publish(channel: String, event: String, displayName: String) =
        reverb.publish(channel, event, JSONObject().put("actor", JSONObject().put("displayName", displayName)))

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The device's engine reports that it is ready, as a real one does.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun restart() {
        activity.pause().stop().destroy()
        idle()
        launch()
    }

    private fun find(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)

    /** The merged semantics nodes, in the order of the screen, laid out as a frame would lay them out. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes() = find(activity.get().window.decorView)!!.run { measureAndLayoutForTest(); tree(semanticsOwner.rootSemanticsNode) }

    /** Every text on the screen, field contents included, top to bottom. */
    fun texts() = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))
    }.map { it.text }.filter { it.isNotEmpty() }

    private fun <T : Function<Boolean>> action(label: String, key: SemanticsPropertyKey<AccessibilityAction<T>>): T =
        nodes().first { n -> key in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .config[key].action!!

    fun type(label: String, text: String) { action(label, SemanticsActions.SetText)(AnnotatedString(text)); idle() }

    fun press(label: String) { action(label, SemanticsActions.OnClick)(); idle() }

    val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the app until cond holds, for 10 s at most. */
    fun waitFor(cond: () -> Boolean): Boolean {
        repeat(200) { if (cond()) return true; idle(); Thread.sleep(50) }
        return cond()
    }

    /** Runs the app until a text on the screen starts with text; fails with the screen if none does. */
    fun await(text: String) {
        if (!waitFor { texts().any { it.startsWith(text) } }) throw AssertionError("\"$text\" not on the screen: ${texts()}")
    }

    /** Runs the app until the screen has not changed for half a second. */
    fun settle() {
        var last = texts()
        var still = 0
        while (still < 10) { idle(); Thread.sleep(50); val now = texts(); if (now == last) still++ else { still = 0; last = now } }
    }

    fun show(step: String) = println("> $step\n  screen: ${texts().joinToString(" | ")}\n  spoken: ${spoken.joinToString(" | ")}")

    override fun close() {
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        api.close()
        reverb.close()
    }
}
