/*
 * Callback handing a prepared Intent to an implementer, which must override it.
 */
package com.symebex.bilimland.ui.interfaces

import android.content.Intent

interface OpenPdf {
    fun openPdf(intent: Intent)
}
