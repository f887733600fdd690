/*
 * Holds a social flag with a user's first name, last name and email.
 */
package com.symebex.bilimland.tools.models

data class MSocial(
    val isSocial: Boolean,
    val firstName: String,
    val lastName: String,
    val email: String)
