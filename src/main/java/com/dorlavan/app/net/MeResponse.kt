package com.dorlavan.app.net

import com.squareup.moshi.Json

/** Response of GET api/v1/me. */
data class MeResponse(
    val id: Long,
    val name: String?,
    val username: String?,
    @Json(name = "avatar_url") val avatarUrl: String?,
    val plan: Plan,
    val features: Map<String, Boolean>,
)
