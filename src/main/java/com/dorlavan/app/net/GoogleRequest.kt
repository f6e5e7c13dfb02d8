/*
 * Google login body; device_name is sent as android unless given.
 */
package com.dorlavan.app.net

data class GoogleRequest(val id_token: String, val device_name: String = "android")
