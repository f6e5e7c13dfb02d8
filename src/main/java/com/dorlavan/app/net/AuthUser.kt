/*
 * User returned alongside a login token; username and name may be null.
 */
package com.dorlavan.app.net

data class AuthUser(
    val id: Long,
    val username: String?,
    val name: String?,
)
