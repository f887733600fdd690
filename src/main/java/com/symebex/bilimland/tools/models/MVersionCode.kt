/*
 * Pairs a reassignable Long version number with a reassignable result string.
 */
package com.symebex.bilimland.tools.models

data class MVersionCode(
    var versionCode: Long, var result: String)
