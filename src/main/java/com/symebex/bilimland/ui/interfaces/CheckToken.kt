package com.symebex.bilimland.ui.interfaces

/**
 * Both methods have empty default bodies, so implementers override only the callbacks they need.
 */
interface CheckToken {
    fun checkToken(lessonId: Int, title: String) {}
}
