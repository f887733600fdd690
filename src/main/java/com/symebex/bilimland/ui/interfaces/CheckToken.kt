package com.symebex.bilimland.ui.interfaces

/**
 * The method has an empty default body, so implementers override it only when they need it.
 */
interface CheckToken {
    fun checkToken(lessonId: Int, title: String) {}
}
