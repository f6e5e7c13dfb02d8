package com.dorlavan.app.core

/**
 * Configuration. Base URL and Reverb values are read when used from the JVM system properties
 * `dorlavan.baseUrl`, `dorlavan.reverbKey`, `dorlavan.reverbHost`, `dorlavan.reverbPort` and
 * `dorlavan.reverbScheme`, defaulting to the values below. Realtime is enabled once
 * `REPLACE_WITH_REVERB_APP_KEY` is replaced with a real Reverb key.
 */
object Config {
    val baseUrl: String get() = System.getProperty("dorlavan.baseUrl", "https://app.example")
    // Web client ID used for Google sign-in.
    const val googleWebClientId =
        "REPLACE_WITH_GOOGLE_WEB_CLIENT_ID"

    // Reverb connection.
    val reverbKey: String get() = System.getProperty("dorlavan.reverbKey", "REPLACE_WITH_REVERB_APP_KEY")
    val reverbHost: String get() = System.getProperty("dorlavan.reverbHost", "app.example")
    val reverbPort: Int get() = System.getProperty("dorlavan.reverbPort", "443").toInt()
    val reverbScheme: String get() = System.getProperty("dorlavan.reverbScheme", "wss")

    /**
     * True only after reverbKey stops starting with "REPLACE", so the placeholder key keeps
     * realtime off.
     */
    val realtimeEnabled: Boolean
        get() = !reverbKey.startsWith("REPLACE")
}
