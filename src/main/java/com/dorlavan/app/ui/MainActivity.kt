/*
 * Builds a Compose sign-in screen that logs the user in with email and password or with a Google
 * ID token, shows the profile, and writes live events to a list that is read aloud. `onCreate`
 * creates the token store before the repository that is built on it. Both sign-in buttons lead to
 * `afterAuth`, which fetches the profile and, if that works, opens the realtime client. A failed
 * fetch shows the form again. The composable state holds the status text, the busy flag, the event
 * list and the sign-in flag. The `realtime` field keeps the current client so that sign-out,
 * reconnecting and `onDestroy` can close it.
 */
package com.dorlavan.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.dorlavan.app.core.Config
import com.dorlavan.app.core.TokenStore
import com.dorlavan.app.net.DorlavanRepository
import com.dorlavan.app.realtime.RealtimeClient
import com.dorlavan.app.tts.TtsManager
import kotlinx.coroutines.launch

/**
 * Email + Google sign-in, profile readout, live event log, and TTS on gift/follow events.
 */
class MainActivity : ComponentActivity() {

    /**
     * These are set in `onCreate` before `setContent` runs, so the composables and callbacks can
     * use them without a null check; reading one before `onCreate` throws.
     */
    private lateinit var tokens: TokenStore
    private lateinit var repo: DorlavanRepository
    private lateinit var tts: TtsManager
    /**
     * At most one client is tracked at a time: `connectRealtime` disconnects the old one before
     * storing the new one.
     */
    private var realtime: RealtimeClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokens = TokenStore(this)
        repo = DorlavanRepository(tokens)
        tts = TtsManager(this)

        setContent {
            MaterialTheme {
                // The first status line depends only on whether an API token is already stored;
                // the stored session is checked later, in `afterAuth`.
                val status = remember { mutableStateOf(if (tokens.apiToken != null) "Have a saved session" else "Sign in to Dorlavan") }
                val email = remember { mutableStateOf("") }
                val password = remember { mutableStateOf("") }
                val busy = remember { mutableStateOf(false) }
                val events = remember { mutableStateListOf<String>() }
                // This flag picks between the sign-in form and the sign-out button. It also
                // decides whether the stored session is checked at first composition.
                val loggedIn = remember { mutableStateOf(tokens.apiToken != null) }

                // The flag is set before the profile request so the form hides at once, and it is
                // reset if `repo.me()` fails. This is the only place that calls `connectRealtime`,
                // so the event stream opens only after a profile has loaded.
                fun afterAuth() {
                    loggedIn.value = true
                    lifecycleScope.launch {
                        runCatching { repo.me() }.onSuccess { me ->
                            status.value = "Signed in as ${me.username} (${me.plan.tier})"
                            // Each line that passes the gift/follow filter is handed to the TTS
                            // manager as is.
                            connectRealtime(events) { spoken -> tts.speak(spoken) }
                        }.onFailure { status.value = "Session invalid — sign in again"; loggedIn.value = false }
                    }
                }

                // The saved session is checked once, when the screen is first composed.
                LaunchedEffect(Unit) { if (loggedIn.value) afterAuth() }

                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(16.dp).fillMaxSize()) {
                        Text("Dorlavan", style = MaterialTheme.typography.headlineMedium)
                        Spacer(Modifier.height(4.dp)); Text(status.value, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(12.dp))

                        if (!loggedIn.value) {
                            OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                visualTransformation = PasswordVisualTransformation())
                            Spacer(Modifier.height(10.dp))
                            // While a request is running, `busy` disables both sign-in buttons, so
                            // a second tap cannot start a second login at the same time.
                            Button(enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    busy.value = true; status.value = "Signing in…"
                                    lifecycleScope.launch {
                                        runCatching { repo.login(email.value, password.value) }
                                            .onSuccess { afterAuth() }
                                            .onFailure { status.value = "Login failed: ${it.message}" }
                                        // `busy` is cleared whether the login worked or not.
                                        // `afterAuth` starts its own coroutine, so the buttons are
                                        // enabled again before the profile fetch ends.
                                        busy.value = false
                                    }
                                }) { Text("Sign in (email)") }

                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    busy.value = true; status.value = "Signing in with Google…"
                                    lifecycleScope.launch {
                                        // `signInWithGoogle` runs inside `runCatching`, so a
                                        // closed account picker or a wrong credential type appears
                                        // in the status line as "Google sign-in failed: …" rather
                                        // than crashing.
                                        runCatching { repo.google(signInWithGoogle()) }
                                            .onSuccess { afterAuth() }
                                            .onFailure { status.value = "Google sign-in failed: ${it.message}" }
                                        busy.value = false
                                    }
                                }) { Text("Sign in with Google") }
                        } else {
                            // Signing out deletes the stored tokens and closes the stream; the
                            // lines already logged stay on screen.
                            OutlinedButton(onClick = {
                                tokens.clear(); realtime?.disconnect(); loggedIn.value = false; status.value = "Signed out"
                            }) { Text("Sign out") }
                        }

                        Spacer(Modifier.height(16.dp))
                        Text("Live events", style = MaterialTheme.typography.titleMedium)
                        // `weight(1f)` gives the event log the height left below the controls, so
                        // only that area scrolls.
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            events.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
    }

    /** Google sign-in via Credential Manager; returns the ID token to POST to the API. */
    private suspend fun signInWithGoogle(): String {
        // Turning off the authorized-accounts filter lists every Google account on the device, not
        // only ones used with this app before. Auto-select lets one eligible account be picked
        // without a prompt.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(Config.googleWebClientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(true)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        // This suspends until the user picks an account, and it throws if they cancel or no
        // credential is available.
        val cred = CredentialManager.create(this).getCredential(this, request).credential
        // Any other credential type throws an `IllegalStateException` carrying this message, which
        // the caller's `runCatching` catches.
        check(cred is CustomCredential &&
            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) { "Unexpected Google credential type" }
        return GoogleIdTokenCredential.createFrom(cred.data).idToken
    }

    private fun connectRealtime(log: MutableList<String>, speak: (String) -> Unit) {
        // With realtime turned off, a single notice goes to the top of the log and no realtime
        // token is requested.
        if (!Config.realtimeEnabled) {
            log.add(0, "Live events stream once the realtime gateway (Reverb) is enabled.")
            return
        }
        lifecycleScope.launch {
            runCatching { repo.realtimeToken() }.onSuccess { rt ->
                realtime?.disconnect()
                // Callbacks use `runOnUiThread` before adding to the state list. For example, type
                // "gift.sent" with no actor gives "gift.sent — someone", which is spoken because
                // "gift" matches without regard to case. An actor that has no `displayName` gives
                // an empty name rather than "someone".
                val client = RealtimeClient(repo.http,
                    onEvent = { type, data ->
                        val who = data.optJSONObject("actor")?.optString("displayName") ?: "someone"
                        val line = "$type — $who"
                        runOnUiThread { log.add(0, line) }
                        if (type.contains("gift", true) || type.contains("follow", true)) speak(line)
                    },
                    onStatus = { status -> runOnUiThread { log.add(0, "[$status]") } })
                // The client subscribes to the channel list that came back with the realtime
                // token. It is stored in the field only after `connect` returns.
                client.connect(rt.channels)
                realtime = client
            }
        }
    }

    /**
     * The stream is closed and the TTS engine released before the base class is destroyed.
     */
    override fun onDestroy() { realtime?.disconnect(); tts.shutdown(); super.onDestroy() }
}
