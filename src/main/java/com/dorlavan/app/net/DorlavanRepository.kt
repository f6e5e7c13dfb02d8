/*
 * Sets up one OkHttp client and a Retrofit API over it, and wraps the sign-in, profile and
 * realtime-token calls. The interceptor reads the token store on every request. Because login and
 * google save the returned token, later calls carry an Authorization header only after one of them
 * has succeeded.
 */
package com.dorlavan.app.net

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.dorlavan.app.core.Config
import com.dorlavan.app.core.TokenStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class DorlavanRepository(private val tokens: TokenStore) {

    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("Accept", "application/json")
                .apply { tokens.apiToken?.let { header("Authorization", "Bearer $it") } }
                .build()
            chain.proceed(req)
        }
        .build()

    private val api: DorlavanApi = Retrofit.Builder()
        .baseUrl(Config.baseUrl.trimEnd('/') + "/")
        .client(http)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .build()
        .create(DorlavanApi::class.java)

    suspend fun login(email: String, password: String): AuthResponse {
        // Only the email is trimmed; the password is sent exactly as typed.
        val res = api.login(LoginRequest(email.trim(), password))
        tokens.apiToken = res.token
        return res
    }

    suspend fun google(idToken: String): AuthResponse {
        val res = api.google(GoogleRequest(idToken))
        tokens.apiToken = res.token
        return res
    }

    suspend fun me(): MeResponse = api.me()

    suspend fun realtimeToken(): RealtimeToken = api.realtimeToken()
}
