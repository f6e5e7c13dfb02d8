/*
 * Retrofit suspend calls on relative paths: the two logins return a token and user, while the
 * others fetch the profile and a realtime token.
 */
package com.dorlavan.app.net

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DorlavanApi {

    @POST("api/v1/auth/google")
    suspend fun google(@Body body: GoogleRequest): AuthResponse

    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @GET("api/v1/me")
    suspend fun me(): MeResponse

    @POST("api/v1/realtime/token")
    suspend fun realtimeToken(): RealtimeToken
}
