/*
 * Gathers app-wide helpers on top of DescriptionTools: it saves and loads the token, social data
 * and language, looks up colors, drawables and strings, checks connectivity, shows dialogs and
 * toasts, and sends values to Crashlytics. onCheckAppVersion reads the store page on a background
 * thread and compares version codes. A newer store version either calls the listener's
 * onNewVersion or, when no listener is set, raises isAppCheckVersion for later use. The rating
 * flow runs only while isAppRating allows it, tries the in-app review first and falls back to a
 * dialog.
 */
package com.symebex.bilimland.tools

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.symebex.bilimland.R
import com.symebex.bilimland.tools.models.MSocial
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.jsoup.Jsoup
import timber.log.Timber

class ObjectTools(private val context: Context): DescriptionTools(context) {

	internal val THIS_CLASS = "ObjectTools."
	private val APP_PACKAGE_NAME = "com.symebex.bilimland"

	/**
	 * Set to true by onCheckAppVersion only when a newer store version is found while no listener
	 * is registered; nothing in this class resets it.
	 */
	var isAppCheckVersion = false

	/**
	 * onCheckAppVersion calls onNewVersion from its own background thread, so this callback runs
	 * off the main thread.
	 */
	var objectTools: IObjectTools? = null
	fun setListener(objectTools: IObjectTools) {
		this.objectTools = objectTools
	}
	fun removeListener() { this.objectTools = null }

	/**
	 * The first call passes the throwable t when one is given; the second logs the message alone.
	 */
	fun onLog(tag: String, msg: String, t: Throwable? = null) {
		Timber.tag(tag).d(t, msg)
		Timber.tag(tag).d(msg)
	}

	fun onTokenLoad(): String { return getToken() }

	fun onTokenSave(token: String) { setToken(token) }

	fun onSocialLoad(): MSocial { return getSocial() }

	fun onSocialSave(m: MSocial) { setSocial(m) }

	/**
	 * Returns true on API 23+ only for cellular, Wi-Fi or Ethernet transport, and on older
	 * versions when the active network reports connected; a null context gives false.
	 */
	fun isNet(context: Context?) : Boolean {
		if (context == null) { return false }
		val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// With no active network no capabilities come back, and any other transport falls
			// through to false.
			connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.apply {
				when {
					hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> { return true }
					hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> { return true }
					hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> { return true }
				}
			}
		} else {
			connectivityManager.activeNetworkInfo?.run {
				// Проверяет, подключена ли в данный момент сеть устройства
				if (isConnected) { return true }
			}
		}
		return false
	}

	fun onLanguageLoad(): Resources { return getLanguage() }

	fun onLanguageSave(language: String) { setLanguage(language) }

	/**
	 * Texts come from getLanguage() rather than context, so they follow the app's chosen language.
	 * When isShow is false the builder is returned unshown, so the caller can add to it and show
	 * it.
	 */
	fun showAlertDialog(context: Context, isShow: Boolean = true,
						msg: Int, title: Int? = null, negativeBtn: Int? = null
	): AlertDialog.Builder {
		val builder = AlertDialog.Builder(context)
		builder.apply {
			setMessage(getLanguage().getString(msg))
			title?.let { setTitle(getLanguage().getString(it)) }
			negativeBtn?.let { setNegativeButton(getLanguage().getString(it)) { dialog, _ -> dialog?.cancel() } }
		}
		if (isShow) {
			builder.show()
		}
		return builder
	}

	/**
	 * Only String and Int messages are shown, and other types are ignored; an Int is taken as a
	 * string resource id and resolved through context, not getLanguage().
	 */
	fun showToast(context: Context, msg: Any, isLength: Boolean = false) {
		when (msg) {
			is String -> {
				Toast.makeText(context, msg,
					if (isLength) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
			}
			is Int -> {
				Toast.makeText(context, msg,
					if (isLength) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
			}
		}

	}

	/**
	 * The dialog ignores touches outside it. Only "remind me later" dismisses it; Update opens the
	 * store's market page and leaves the dialog showing.
	 */
	fun showBottomSheetDialog(activity: Activity) {

		val language = getLanguage()
		val bottomSheetDialog = BottomSheetDialog(activity, R.style.BottomSheetDialog)

		bottomSheetDialog.setContentView(R.layout.modal_window_app_check_version)
		bottomSheetDialog.setCanceledOnTouchOutside(false)
		// findViewById returns null when the layout lacks the id, so every use of these views is
		// null-safe.
		val tvTitle = bottomSheetDialog.findViewById<TextView>(R.id.tvTitle)
		val tvDescription = bottomSheetDialog.findViewById<TextView>(R.id.tvDescription)
		val btnUpdate = bottomSheetDialog.findViewById<Button>(R.id.btnUpdate)
		val btnRemindMeLater = bottomSheetDialog.findViewById<Button>(R.id.btnRemindMeLater)

		tvTitle?.text = language.getString(R.string.update_required)
		tvDescription?.text = language.getString(R.string.update_description)
		btnUpdate?.text = language.getString(R.string.update)
		btnRemindMeLater?.text = language.getString(R.string.remind_me_later)

		btnUpdate?.setOnClickListener {
			activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$APP_PACKAGE_NAME")))
		}
		btnRemindMeLater?.setOnClickListener { bottomSheetDialog.dismiss() }
		bottomSheetDialog.show()
	}

	@ColorInt
	fun onColorResourcesLoad(context: Context, resources: Int, theme: Resources.Theme? = null): Int {
		return getColorResources(context, resources, theme)
	}

	fun onDrawableResourcesLoad(context: Context, resources: Int, theme: Resources.Theme? = null): Drawable? {
		return getDrawableResources(context, resources, theme)
	}

	fun onStringResourcesLoad(@StringRes str: Int): String {
		return getLanguage().getString(str)
	}

	/**
	 * data is stored as a Crashlytics key named methodName only for String, Boolean, Int, Long,
	 * Float or Double, and other types are dropped; the exception is recorded separately, so
	 * either or both may be sent.
	 */
	fun onFirebaseCrashlytics(methodName: String, data: Any? = null, recordException: Throwable? = null) {
		data?.let {
			when (it) {
				is String -> firebaseCrashlytics.setCustomKey(methodName, it)
				is Boolean -> firebaseCrashlytics.setCustomKey(methodName, it)
				is Int -> firebaseCrashlytics.setCustomKey(methodName, it)
				is Long -> firebaseCrashlytics.setCustomKey(methodName, it)
				is Float -> firebaseCrashlytics.setCustomKey(methodName, it)
				is Double -> firebaseCrashlytics.setCustomKey(methodName, it)
			}
		}
		recordException?.let { firebaseCrashlytics.recordException(it) }
	}

	fun onCheckAppVersion(context: Context) {

		val url = "https://play.google.com/store/apps/details?id=$APP_PACKAGE_NAME&hl=en"

		// Jsoup's get() blocks on network I/O, which Android does not allow on the main thread.
		// Any failure is caught and printed, and isAppCheckVersion stays unchanged.
		Thread {
			try {
				val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
				val yourCodeVersion = packageInfo.versionName
				val document = Jsoup.connect(url)
					.timeout(30000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.referrer("http://www.google.com")
					.get()
				// The own text of the first element matched by this fixed selector is taken as the
				// store's version name.
				val newCodeVersion = document.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)").first().ownText()
				val yourCodeVersionNumber = getVersionCode(yourCodeVersion)
				val newCodeVersionNumber = getVersionCode(newCodeVersion)
				// An update is signalled only when the installed code is strictly lower: 5 against
				// 6 signals, 6 against 6 does not.
				if (yourCodeVersionNumber.versionCode < newCodeVersionNumber.versionCode) {
					objectTools?.let { it.onNewVersion() } ?: run { isAppCheckVersion = true }
					Timber.d(THIS_CLASS + "onCheckAppVersion(Your code to main thread)")
				} else {
					Timber.d(THIS_CLASS + "onCheckAppVersion(Your code to main thread)")
				}
				Timber.d(THIS_CLASS + "onCheckAppVersion(result: ${newCodeVersionNumber.versionCode})")

			} catch (e: PackageManager.NameNotFoundException) { e.printStackTrace() } catch (e: Exception) { e.printStackTrace() }
		}.start()
	}

	/**
	 * ReviewManager is created only when isAppRating allows the prompt.
	 */
	fun onAppRating(activity: AppCompatActivity) {
		if (isAppRating()) {
			val reviewManager = ReviewManagerFactory.create(activity)
			showRateApp(activity, reviewManager)
		}
	}

	private fun showRateApp(activity: AppCompatActivity, reviewManager: ReviewManager) {
		// If the review request fails, the fallback dialog is shown instead. After a launched flow
		// completes, setAppRating is called whatever the user did.
		reviewManager.requestReviewFlow().addOnCompleteListener { request ->
			if (request.isSuccessful) {
				val reviewInfo = request.result
				reviewManager.launchReviewFlow(activity, reviewInfo)
					.addOnCompleteListener { _ ->
						Timber.d(THIS_CLASS + "showRateApp")
						setAppRating()
					}
			} else { showRateAppFallbackDialog(activity) }
		}
	}

	/**
	 * Only the positive button calls setAppRating. "Not now" and cancel just close the dialog and
	 * leave the stored rating state as it was.
	 */
	private fun showRateAppFallbackDialog(context: Context) {
		try {
			val language = getLanguage()
			MaterialAlertDialogBuilder(context)
				.setTitle(language.getString(R.string.rate_us))
				.setMessage(language.getString(R.string.like_us))
				.setPositiveButton(language.getString(R.string.okay)) { dialog, i ->
					setAppRating()
					Timber.d(i.toString())
					dialog.dismiss()
				}
				.setNegativeButton(language.getString(R.string.not_now)) { dialog, i ->
					Timber.d(i.toString())
					dialog.dismiss()
				}
				.setNeutralButton(language.getString(R.string.cancel)) { dialog, i ->
					Timber.d(i.toString())
					dialog.dismiss()
				}
				.setOnDismissListener { it?.dismiss() }
				.show()

		} catch (e: Exception) {
			// Errors from building or showing the dialog are reported to Crashlytics rather than
			// thrown to the caller.
			onFirebaseCrashlytics(THIS_CLASS + "showRateAppFallbackDialog()", recordException = e)
		}
	}
}
