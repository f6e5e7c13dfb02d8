package com.dorlavan.app.net

/**
 * Returned by both the Google and password login calls in DorlavanApi.
 */
data class AuthResponse(val token: String, val user: AuthUser)
