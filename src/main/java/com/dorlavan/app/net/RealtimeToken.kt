/*
 * Realtime credential; expiresAt keeps the raw expires_at string without parsing it.
 */
package com.dorlavan.app.net

import com.squareup.moshi.Json

data class RealtimeToken(
    val token: String,
    @Json(name = "expires_at") val expiresAt: String,
    val channels: List<String>,
)
