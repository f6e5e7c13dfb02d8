/*
 * Plan from the profile response; tier is non-null, name may be null.
 */
package com.dorlavan.app.net

data class Plan(val tier: String, val name: String?)
