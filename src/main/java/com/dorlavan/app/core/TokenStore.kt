/*
 * Keeps a single API token in an encrypted preferences file named dorlavan_secure, using a master
 * key generated or loaded for AES256-GCM. A nullable property reads and writes the token, and
 * clear wipes the whole file.
 */
package com.dorlavan.app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Stores the API token in EncryptedSharedPreferences. */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "dorlavan_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Returns null when no token has been saved; writes use apply, so they are queued to disk
     * rather than written before returning.
     */
    var apiToken: String?
        get() = prefs.getString(KEY, null)
        set(value) { prefs.edit().putString(KEY, value).apply() }

    /**
     * Removes every entry in the file, not only the token key.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY = "api_token"
    }
}
