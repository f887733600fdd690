/*
 * Shows web content in one of two layouts, chosen by the LESSON_ID extra. When the extra is
 * missing or 0, it loads the agreement page from the base URL plus the stored language code.
 * Otherwise it loads that lesson's page with auth and localization headers, shows an optional
 * title, and wires a close button. mPageType records which mode ran, so onClear called from
 * onDestroy wipes history, form data and cache of the right WebView. MyChrome gives lesson videos
 * fullscreen by putting the video view on the window's decor view and restoring the saved UI flags
 * and orientation afterwards.
 */
package com.symebex.bilimland.ui.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.symebex.bilimland.R
import com.symebex.bilimland.network.Repository
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.IntentExtraKey
import com.symebex.bilimland.utils.enums.PaperKey
import io.paperdb.Paper
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_webview.*
import kotlinx.android.synthetic.main.activity_webview_policy.*

class WebViewActivity : BaseActivity() {
    // Tag passed to onLog.
    private val TAG = "WebViewActivity."
    // Stays -1 until onCreate picks a mode, and onClear's else branch covers that state.
    private var mPageType = -1

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // A missing extra reads as 0 and so opens the agreement page.
        when (intent.getIntExtra(IntentExtraKey.LESSON_ID.constantKey, 0)) {
            0 -> {
                setContentView(R.layout.activity_webview_policy)
                // mPageType is still -1 here, so onClear clears the view passed in.
                onClear(webViewPolicy)
                // The page type read by onClear: 2 means policy and 1 means lesson.
                mPageType = 2

                webViewPolicy.settings.javaScriptEnabled = true
                webViewPolicy.settings.domStorageEnabled = true
                webViewPolicy.settings.pluginState = WebSettings.PluginState.ON

                // The language is read from Paper, falling back to the KAZAKH key, and is joined
                // to the base URL with no separator in between, so the URL is only well formed if
                // the base URL ends with a slash.
                webViewPolicy.loadUrl("${Repository.baseUrl()}${Paper.book().read<String>(PaperKey.LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)}/agreement")
            }
            else -> {
                setContentView(R.layout.activity_webview)
                onClear(webView)
                mPageType = 1

                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true

                webView.settings.pluginState = WebSettings.PluginState.ON
                // Needed for fullscreen video. See MyChrome.
                webView.webChromeClient = MyChrome()
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser.
                webView.webViewClient = WebViewClient()
                // Downloads go to an outside ACTION_VIEW handler; when no app can open the URL,
                // that is only logged.
                webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                    run {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            onLog(TAG, "No app opens $url", e)
                        }
                    }
                }

                // The title is changed only for a non-empty extra. Otherwise the text from the
                // layout stays.
                if (!intent.getStringExtra(IntentExtraKey.CATEGORY_NAME.constantKey).isNullOrEmpty())
                    lesson_title.text = intent.getStringExtra(IntentExtraKey.CATEGORY_NAME.constantKey)

                // For example, lesson id 12 loads baseUrl + "api/courses/lesson/12/page". WebView
                // sends the extra headers with this first request only.
                webView.loadUrl("${Repository.baseUrl()}api/courses/lesson/${intent.getIntExtra(IntentExtraKey.LESSON_ID.constantKey, 0)}/page", getHeaders())

                setButtonListeners()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // By now onCreate has set mPageType to 1 or 2, so the view for the current mode is
        // cleared.
        onClear()
        onLog(TAG, "onDestroy()")
    }

    private fun getHeaders(): HashMap<String, String> {
        val result = HashMap<String, String>()
        // The token is read with no default, so it is interpolated into the header as it is
        // stored.
        result["Authorization"] = "Bearer ${Paper.book().read<Any>(PaperKey.TOKEN.constantKey)}"
        result["ContentType"] = "application/json"
        result["Accept"] = "application/json"
        // The language comes from API_LANGUAGE, which is a different Paper key from the LANGUAGE
        // key used for the agreement URL.
        result["X-Localization"] = Paper.book().read<String>(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)
        return result
    }

    private fun setButtonListeners() {
        // btnClose is referenced only in lesson mode.
        btnClose.setOnClickListener {
            finish()
        }
    }

    // The argument is used only while mPageType is neither 1 nor 2. Otherwise the view for that
    // mode is cleared, whatever is passed in.
    private fun onClear(view: WebView? = null) {
        when (mPageType) {
            1 -> {
                webView?.clearHistory()
                webView?.clearFormData()
                webView?.clearCache(true)
            }
            2 -> {
                webViewPolicy?.clearHistory()
                webViewPolicy?.clearFormData()
                webViewPolicy?.clearCache(true)
            }
            else -> {
                view?.clearHistory()
                view?.clearFormData()
                view?.clearCache(true)
            }
        }
    }

    // Holds the state of one fullscreen session between onShowCustomView and onHideCustomView.
    private inner class MyChrome : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation: Int = 0
        private var mOriginalSystemUiVisibility: Int = 0

        /**
         * Gives a poster bitmap only while a custom view is showing.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(applicationContext.resources, R.drawable.video_poster)
        }

        /**
         * Undoes onShowCustomView in reverse: it removes the view, restores the saved flags and
         * orientation, and then tells WebView that the view is hidden.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window.decorView.systemUiVisibility = this.mOriginalSystemUiVisibility
            requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second show request while one is already showing closes the current one instead of
            // stacking a second.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = view
            // Saved before the immersive flags below overwrite them, so hiding can put them back.
            this.mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            this.mOriginalOrientation = requestedOrientation
            this.mCustomViewCallback = callback
            (window.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Immersive fullscreen flags for the custom (video) view
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }
}
