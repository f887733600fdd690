/*
 * Wraps a Context to keep small app settings in four private SharedPreferences files: the auth
 * token, the social sign-in profile, the chosen UI language and the next time a rating prompt may
 * appear. Subclasses use the protected helpers to apply the stored language to the Context's
 * resources, to turn semantic version strings into comparable numbers and to gate the rating
 * prompt. getLanguage applies whatever setLanguage last saved and falls back to kk. Firebase
 * Analytics and Crashlytics instances are held for subclasses.
 */
package com.symebex.bilimland.tools

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import com.symebex.bilimland.tools.models.MSocial
import com.symebex.bilimland.tools.models.MVersionCode
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.text.DecimalFormat
import java.util.Locale
import timber.log.Timber

open class DescriptionTools(private val context: Context) {


    private val PREFS_TOKEN = "PREFS_TOKEN"
    private val TOKEN = "token"

    private val PREFS_SOCIAL = "PREFS_SOCIAL"
    private val IS_SOCIAL = "isSocial"
    private val FIRST_NAME = "firstName"
    private val LAST_NAME = "lastName"
    private val EMAIL = "email"

    private val THIS_CLASS = "DescriptionTools."

    /**
     * Both files are opened once, at construction, in private mode.
     */
    private val spToken: SharedPreferences = context.getSharedPreferences(PREFS_TOKEN, Context.MODE_PRIVATE)
    private val spSocial: SharedPreferences = context.getSharedPreferences(PREFS_SOCIAL, Context.MODE_PRIVATE)

    /**
     * Protected so that subclasses can log events and errors through these instances.
     */
    protected var firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    protected var firebaseCrashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()


    fun getToken(): String {
        return spToken.getString(TOKEN, "").toString()
    }

    fun setToken(token: String) {
        spToken.edit().putString(TOKEN, token).apply()
    }

    /**
     * Missing keys read as false and empty strings, so an unsaved profile comes back as a
     * non-social user with blank fields.
     */
    fun getSocial(): MSocial {
        return MSocial(
            spSocial.getBoolean(IS_SOCIAL, false),
            spSocial.getString(FIRST_NAME, "")!!,
            spSocial.getString(LAST_NAME, "")!!,
            spSocial.getString(EMAIL, "")!!
        )
    }

    /**
     * Writes all four fields in one edit; apply saves to disk in the background, but reads made
     * right after already see the new values.
     */
    fun setSocial(m: MSocial) {
        spSocial.edit().putBoolean(IS_SOCIAL, m.isSocial).putString(FIRST_NAME, m.firstName)
            .putString(LAST_NAME, m.lastName).putString(EMAIL, m.email).apply()
    }

    /**
     * Makes the stored language the JVM default, puts it into a copy of the current configuration,
     * pushes that into the resources and returns the same updated resources.
     */
    protected fun getLanguage(): Resources {
        val locale = Locale(stringLanguage)
        Locale.setDefault(locale)
        val res = context.resources
        val conf = Configuration(res.configuration)
        conf.locale = locale
        res.updateConfiguration(conf, res.displayMetrics)
        return res
    }

    /**
     * Saves the code first so that later getLanguage calls reuse it, then applies it to the
     * Context's configuration.
     */
    protected fun setLanguage(language: String) {
        setStringLanguage(language)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val configuration: Configuration = context.resources.configuration
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            context.createConfigurationContext(configuration)
        } else {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val configuration = context.resources.configuration
            configuration.locale = locale
            configuration.setLocale(locale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale)
            }
            context.resources.updateConfiguration(
                configuration,
                context.resources.displayMetrics
            )
        }
    }

    private val PREFS_LANGUAGE: String = "PREFS_LANGUAGE"
    private val LANGUAGE: String = "language"
    private val spLanguage: SharedPreferences =
        context.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE)
    /**
     * Read from preferences on each access, so it reflects the last setStringLanguage call.
     */
    private val stringLanguage: String
        get() = spLanguage.getString(LANGUAGE, "kk").toString()

    private fun setStringLanguage(language: String) {
        spLanguage.edit().putString(LANGUAGE, language).apply()
    }

    fun getColorResources(
        context: Context,
        resources: Int,
        theme: Resources.Theme? = null
    ): Int {
        return ContextCompat.getColor(
            context, resources
        )
    }

    fun getDrawableResources(
        context: Context,
        resources: Int,
        theme: Resources.Theme? = null
    ): Drawable? {
        return ContextCompat.getDrawable(context, resources)
    }

    /**
     * Turns a major.minor.patch string into MVersionCode. By default the value is major*10000 +
     * minor*100 + patch: 1.2.3 gives 10203 with suffix empty, 1.2.3-beta gives 10203 with suffix
     * beta, and 1.2.x gives 10200 with an empty suffix. Input without exactly three dot parts, or
     * with a non-numeric major or minor, returns 0 and empty.
     */
    protected fun getVersionCode(
        version: String,
        isNineDigitNumber: Boolean = false
    ): MVersionCode {
        val em = "empty"
        val keys = arrayOf("major", "minor", "patch")
        val versionCodeSplit = version.split("\\.".toRegex())
        // The exception is thrown and caught at once and only prints a stack trace; control then
        // falls to the final return of 0.
        if (versionCodeSplit.size != 3) {
            try {
                throw IllegalArgumentException("VersionNames size dots not two")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val isNumeric = booleanArrayOf(
                isNumericArray(versionCodeSplit[0]),
                isNumericArray(versionCodeSplit[1]),
                isNumericArray(versionCodeSplit[2])
            )
            // Only major and minor are checked here; a non-numeric patch is handled below through
            // the dash split.
            for (i in 0..1) {
                if (!isNumeric[i])
                    try {
                        throw IllegalArgumentException("Semantic Versioning: " + keys[i] + "it's not number")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
            }

            if (isNumeric[0] && isNumeric[1]) {
                val major = versionCodeSplit[0].toLong()
                val minor = versionCodeSplit[1].toLong()
                var patch = em
                var result = 0L
                if (isNumeric[2])
                    result = versionCodeSplit[2].toLong()
                else {
                    // A patch such as 3-rc splits into a number and a suffix. More than one dash,
                    // or a non-numeric first part, leaves result at 0 and the suffix empty.
                    val versionCodeSplitResult = versionCodeSplit[2].split("-".toRegex())
                    if (versionCodeSplitResult.size == 2 && isNumericArray(versionCodeSplitResult[0])) {
                        result = versionCodeSplitResult[0].toLong()
                        patch = versionCodeSplitResult[1]
                    } else {
                        patch = ""
                    }
                }

                if (!isNineDigitNumber) {
                    // Minor and patch each take two decimal places, so the ordering holds while
                    // both stay below 100.
                    val value =
                        (major * 10000) + (minor * 100) + (result)
                    Timber.d("${THIS_CLASS}getVersionCode(versionCode: " + value + ", result: " + patch + ")")
                    return MVersionCode(value, patch)
                } else
                    try {
                        // major followed by the two-digit lengths of the minor and patch parts
                        val decimalFormat = DecimalFormat("00")
                        // For 1.2.3 this joins 1, 01 and 01 into 10101. If parsing throws, the
                        // catch blocks print the error and the method returns 0.
                        val value =
                            (major.toString() + decimalFormat.format(versionCodeSplit[1].length) + decimalFormat.format(
                                result.toString().length
                            )).toLong()
                        Timber.d("${THIS_CLASS}getVersionCode(versionCode: " + value + ", result: " + patch + ")")
                        return MVersionCode(value, patch)
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
            }
        }
        Timber.d("${THIS_CLASS}getVersionCode(versionCode: " + 0 + ", result: " + em + ")")
        return MVersionCode(0, em)
    }

    /**
     * Null, empty and non-digit strings are false.
     */
    private fun isNumericArray(prop: String?): Boolean {
        return prop?.takeIf { it.isNotEmpty() }?.toCharArray()?.all {
            it in '0'..'9'
        } ?: false
    }

    private val PREFS_APP_RATING = "PREFS_APP_RATING"
    /**
     * Seven days in milliseconds, 604,800,000, which fits in Int before widening to Long.
     */
    private val DAYS_COUNTDOWN: Long = 1000 * 60 * 60 * 24 * 7
    private val APP_RATING_COUNTDOWN = "appRatingCountdown"
    private val spAppRatingCountdown: SharedPreferences =
        context.getSharedPreferences(PREFS_APP_RATING, Context.MODE_PRIVATE)

    /**
     * True when no deadline is stored (0) or when the current time has reached the saved deadline.
     */
    protected fun isAppRating(): Boolean {
        val currentDate = System.currentTimeMillis()
        val appRatingCountdown = spAppRatingCountdown.getLong(APP_RATING_COUNTDOWN, 0)
        return if (appRatingCountdown == 0L)
            true
        else
            currentDate >= appRatingCountdown
    }

    /**
     * Moves the next allowed prompt time to now plus seven days.
     */
    protected fun setAppRating() {
        val currentDate = System.currentTimeMillis()
        spAppRatingCountdown.edit().putLong(APP_RATING_COUNTDOWN, currentDate + DAYS_COUNTDOWN)
            .apply()
    }

}
