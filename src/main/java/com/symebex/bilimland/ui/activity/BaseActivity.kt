/*
 * Base activity that pins font scale to 1.0 and applies the stored language, Kazakh by default, on
 * create and again on every resume. A network-change receiver is created in onCreate, registered
 * in onResume and unregistered in onPause, so it listens only while the activity is in the
 * foreground. Most helpers delegate to the Koin-injected ObjectTools. setLang writes both the UI
 * and API language to Paper storage before reapplying it.
 */
package com.symebex.bilimland.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.symebex.bilimland.tools.ObjectTools
import com.symebex.bilimland.tools.models.MSocial
import com.symebex.bilimland.utils.LocaleHelper
import com.symebex.bilimland.utils.NetworkCheckReceiver
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.LangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import io.paperdb.Paper
import java.util.Locale
import org.koin.android.ext.android.inject

abstract class BaseActivity: AppCompatActivity() {

    /**
     * Resolved by Koin on first access, not when the activity is constructed.
     */
    val obj: ObjectTools by inject()

    lateinit var progressLayout: LinearLayout

    private lateinit var internetReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adjustFontScale(resources.configuration)
        // Paper returns the Kazakh default when no language is stored; the !! throws only if the
        // read still yields null.
        LocaleHelper.setLanguage(
            this,
            Paper.book().read<String>(
                PaperKey.LANGUAGE.getConstantKey(),
                LangEnum.KAZAKH.getConstantKey()
            )!!
        )

        // Must exist before onResume registers it; the lateinit field throws if onResume runs
        // without onCreate.
        internetReceiver = NetworkCheckReceiver()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(internetReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Reapplied on each resume so that a language written while this activity was paused, for
        // example through setLang elsewhere, takes effect on return.
        LocaleHelper.setLanguage(
            this,
            Paper.book().read<String>(
                PaperKey.LANGUAGE.getConstantKey(),
                LangEnum.KAZAKH.getConstantKey()
            )!!
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(internetReceiver)
    }

    fun changeLang() {
        LocaleHelper.setLanguage(
            this,
            Paper.book().read<String>(
                PaperKey.LANGUAGE.getConstantKey(),
                LangEnum.KAZAKH.getConstantKey()
            )!!
        )
    }

    /**
     * Subclasses must assign progressLayout before calling cancelLoader; showLoader skips it until
     * then, as fragments restored with the activity start loading before its layout is set. A swipe
     * refresh indicator is not cleared here.
     */
    fun cancelLoader() {
        progressLayout.visibility = View.GONE
    }

    fun showLoader(swipe: SwipeRefreshLayout? = null) {
        // The swipe indicator starts even when progressLayout is not yet set.
        swipe?.isRefreshing = true
        if (::progressLayout.isInitialized) progressLayout.visibility = View.VISIBLE
    }

    open fun adjustFontScale(configuration: Configuration) {
        // Forcing 1.0 ignores the user's system font size: with density 2.0, scaledDensity becomes
        // 1.0 × 2.0 = 2.0, so sp text is sized like dp.
        configuration.fontScale = 1.0f
        val metrics: DisplayMetrics = resources.displayMetrics
        val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }

    fun onLog(
        tag: String,
        msg: String,
        t: Throwable? = null) {
        obj.onLog(tag, msg, t)
    }

    fun isNet(): Boolean {
        // Any exception from the check is reported as no connection.
        return try {
            obj.isNet(this)
        }catch (e: Exception) {
            false
        }
    }

    fun showToast(msg: Any, isLength: Boolean = false) {
        // Exceptions are printed and swallowed rather than passed to the caller.
        try {
            obj.showToast(
                this,
                msg,
                isLength
            )
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getColor(colorRes: Int, theme: Resources.Theme? = null): Int {
        return obj.onColorResourcesLoad(
            this,
            colorRes,
            theme
        )
    }

    fun getDrawable(drawableRes: Int, theme: Resources.Theme? = null): Drawable? {
        return obj.onDrawableResourcesLoad(
            this,
            drawableRes,
            theme
        )
    }

    fun getStr(stringRes: Int): String {
        return obj.onStringResourcesLoad(stringRes)
    }

    fun setLang(lang: String) {
        Paper.book().write(PaperKey.LANGUAGE.getConstantKey(), lang)
        // Only "ru" selects the Russian API language; any other code, such as "kk" or "en",
        // selects Kazakh.
        if(lang == "ru"){
            Paper.book().write(PaperKey.API_LANGUAGE.getConstantKey(), ApiLangEnum.RUSSIAN.getConstantKey())
        }else{
            Paper.book().write(PaperKey.API_LANGUAGE.getConstantKey(), ApiLangEnum.KAZAKH.getConstantKey())
        }
        // The UI language must be written first, because changeLang reads it back from Paper.
        changeLang()
    }

    fun getToken(): String {
        return obj.onTokenLoad()
    }

    fun setToken(token: String) {
        obj.onTokenSave(token)
    }

    fun getSocial(): MSocial {
        return obj.onSocialLoad()
    }

    fun setSocial(m: MSocial) {
        obj.onSocialSave(m)
    }

    fun getResByLocale(): Resources {
        // Copies the current configuration so that only the locale differs, leaving the activity's
        // own resources unchanged.
        val conf = Configuration(resources.configuration)
        conf.locale = Locale(
            Paper.book().read<String>(
                PaperKey.LANGUAGE.getConstantKey(),
                LangEnum.KAZAKH.getConstantKey()
            )!!
        )
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // A stored "ru" yields Resources that resolve from Russian-qualified resource folders,
        // whatever the activity's current locale.
        return Resources(assets, displayMetrics, conf)
    }
}
