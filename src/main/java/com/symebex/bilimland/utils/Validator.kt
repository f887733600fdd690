/*
 * Checks an entire string against Android's built-in email address pattern.
 */
package com.symebex.bilimland.utils

import android.util.Patterns

class Validator {

    /***
     * Validate only email
     */
    fun isEmailValid(email: String): Boolean {
        val emailPattern = Patterns.EMAIL_ADDRESS
        return emailPattern.matcher(email).matches()
    }
}
