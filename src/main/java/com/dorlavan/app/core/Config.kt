package com.dorlavan.app.core

/**
 * Build-time configuration. Realtime is enabled once `REPLACE_WITH_REVERB_APP_KEY`
 * is replaced with a real Reverb key.
 */
object Config {
    const val baseUrl = "https://app.example"
    // Web client ID used for Google sign-in.
    const val googleWebClientId =
        "REPLACE_WITH_GOOGLE_WEB_CLIENT_ID"

    // Reverb connection.
    const val reverbKey: String = "REPLACE_WITH_REVERB_APP_KEY"
    const val reverbHost: String = "app.example"
    const val reverbPort: Int = 443
    const val reverbScheme: String = "wss"

    /**
     * True only after reverbKey stops starting with "REPLACE", so the placeholder key keeps
     * realtime off.
     */
    val realtimeEnabled: Boolean
        get() = !reverbKey.startsWith("REPLACE")
}
