/*
 * Declares one no-argument callback, onNewVersion, that implementers must provide.
 */
package com.symebex.bilimland.tools

interface IObjectTools {
    fun onNewVersion()
}
