/*
 * Wraps a TextToSpeech engine that switches to the device locale once it starts up successfully.
 * Until then speak drops its text. After that, each utterance is queued behind earlier ones, with
 * the text's hash as its id.
 */
package com.dorlavan.app.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Matnli javoblarni ovoz orqali o'qib beradi. */
class TtsManager(context: Context) {
    private var ready = false
    private lateinit var engine: TextToSpeech

    init {
        engine = TextToSpeech(context) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) engine.language = Locale.getDefault()
        }
    }

    fun speak(text: String) {
        if (!ready || text.isBlank()) return
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
    }

    fun shutdown() = engine.shutdown()
}
