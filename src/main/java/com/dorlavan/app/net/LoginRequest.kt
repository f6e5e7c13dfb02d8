/*
 * Password login body; device_name is sent as android unless given.
 */
package com.dorlavan.app.net

data class LoginRequest(val email: String, val password: String, val device_name: String = "android")
