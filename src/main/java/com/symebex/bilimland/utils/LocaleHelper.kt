/*
 * Switches the app's language by setting the JVM default locale and applying it to the context's
 * resources. It returns the new Configuration so the caller can use it further.
 */
package com.symebex.bilimland.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    fun setLanguage(context: Context, lang: String): Configuration {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return config
    }
}
