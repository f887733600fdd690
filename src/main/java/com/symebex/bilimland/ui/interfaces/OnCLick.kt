/*
 * Course-click callbacks with empty default bodies, so implementers override only the one they
 * need.
 */
package com.symebex.bilimland.ui.interfaces

interface OnCLick {
    fun onCLick(courseID: Int) {}
    fun onCLick(courseID: Int, category:String) {}
}
