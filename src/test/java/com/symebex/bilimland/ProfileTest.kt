/*
 * Robolectric tests of MainActivity's profile tab against the HTTP server at server.baseUrl().
 * They cover showing, editing and saving the account, the password, avatar, language, privacy and
 * logout rows, and the update and rating dialogs. Most tests start with openProfile, which uses
 * api to register and fill in an account over HTTP, stores its token in Paper and opens the tab.
 * The token field set there is reused by every later api call, so those calls act as the same
 * user. click and shown let a test tap a row and then see which fragment sits in the profile
 * container.
 */
package com.symebex.bilimland

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.symebex.bilimland.tools.ObjectTools
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.activity.WebViewActivity
import com.symebex.bilimland.ui.fragment.profile.ChangeLangFragment
import com.symebex.bilimland.ui.fragment.profile.EditFragment
import com.symebex.bilimland.ui.fragment.profile.NewPasswordFragment
import com.symebex.bilimland.utils.enums.IntentExtraKey
import com.symebex.bilimland.utils.enums.PaperKey
import io.paperdb.Paper
import java.io.File
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {

    /**
     * Bearer token that api sends. It stays empty until openProfile registers a user, and after
     * that every api call acts as that user.
     */
    private var token = ""

    /** Calls the stand-in directly: a form POST, or a GET without fields; the JSON body as a map. */
    private fun api(path: String, vararg fields: Pair<String, String>, get: Boolean = false): Map<*, *> {
        // The form is built even for GET, where it goes unused. FormBody url-encodes each field
        // pair.
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer $token")
        // Without post(), OkHttp's Request.Builder stays on GET, which is how get = true takes
        // effect.
        if (!get) request.post(form)
        OkHttpClient().newCall(request.build()).execute().use {
            // Gson parses into a plain Map whose numbers come back as Double, so callers read
            // strings and nested maps from it.
            return Gson().fromJson(it.body()!!.string(), Map::class.java)
        }
    }

    /** Registers [login]@example.kz, names it Aida [surname], stores its token, opens the profile tab till Aida Bekova shows. */
    private fun openProfile(login: String, social: Boolean = false, surname: String = "Bekova"): MainActivity {
        // If registration is refused, for example for an email already taken, access_token is
        // absent and the cast to String throws, stopping the test here. The password secret1 is
        // the old password the password test later types.
        token = api("api/register", "email" to "$login@example.kz", "password" to "secret1", "password_confirm" to "secret1")["access_token"] as String
        // Sets the login and the names. With the default surname the tab is expected to show Aida
        // Bekova, which is what the wait below looks for.
        api("api/profile", "email" to "$login@example.kz", "login" to login, "firstname" to "Aida", "surname" to surname)
        Paper.book().write(PaperKey.TOKEN.constantKey, token)
        // Both values are written before the activity is built, so they are in place when the
        // profile tab reads them.
        Paper.book().write(PaperKey.SOCIAL.constantKey, social)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_profile
        // Waiting for the name means the profile request has finished and been rendered before a
        // test goes on.
        idleUntil { text(activity, R.id.tvProfileName) == "Aida Bekova" }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id)!!.setText(value)

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        // Drains the main looper, so the fragment transaction, dialog or request the click started
        // has been handled before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * The fragment in the profile_fragments container, or null when none is attached there.
     */
    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.profile_fragments)

    @Test
    fun profileShowsUserAndHidesPasswordRowForSocialAccount() {
        // The server has no surname: the one stored at social sign-in is shown.
        Paper.book().write(PaperKey.SOCIAL_LASTNAME.constantKey, "Bekova")
        val activity = openProfile("social", social = true, surname = "")
        assertEquals("social@example.kz", text(activity, R.id.tvProfileEmail))
        // The password row is expected to be gone because SOCIAL was stored as true.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clPasswordLayout)!!.visibility)
    }

    @Test
    fun editSavesProfileAndShowsServerError() {
        val activity = openProfile("editor")
        click(activity, R.id.clEditLayout)
        // The cast fails the test if the click put any other fragment in the container.
        val edit = shown(activity) as EditFragment
        assertEquals("editor@example.kz", edit.requireView().findViewById<EditText>(R.id.etEmail).text.toString())

        type(activity, R.id.etEmail, "not-an-email")
        click(activity, R.id.btnSave)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The expected text is the Kazakh message that ApiServer's msgBadEmail gives.
        assertEquals("Электрондық пошта мекенжайы қате", ShadowToast.getTextOfLatestToast())

        type(activity, R.id.etEmail, "editor@example.kz")
        type(activity, R.id.etName, "Dana")
        click(activity, R.id.btnSave)
        // A good save is expected to close the edit screen and refresh the name on the profile.
        // The server is then read directly to confirm the new first name was stored.
        idleUntil { shown(activity) == null && text(activity, R.id.tvProfileName) == "Dana Bekova" }
        assertEquals("Dana", api("api/profile", get = true).let { (it["data"] as Map<*, *>)["firstname"] })
    }

    @Test
    fun editRowOpensEditScreenWhenProfileFailedToLoad() {
        // The token was never issued.
        Paper.book().write(PaperKey.TOKEN.constantKey, "token")
        // Points the API URL under missing/, where no route of ApiServer matches, so each request
        // there gets a 404.
        System.setProperty("bilimland.api.url", server.baseUrl() + "missing/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_profile
        // The progress overlay hiding marks the end of the failed load.
        idleUntil { activity.findViewById<View>(R.id.progressLay)!!.visibility == View.GONE }
        click(activity, R.id.clEditLayout)
        // The edit screen is expected to open even though no profile data arrived.
        assertTrue(shown(activity) is EditFragment)
    }

    @Test
    fun changePasswordShowsWrongOldPasswordThenChangesIt() {
        val activity = openProfile("keeper")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clPasswordLayout)!!.visibility)
        click(activity, R.id.clPasswordLayout)
        assertTrue(shown(activity) is NewPasswordFragment)

        // A wrong old password with a valid, matching new one tests only the old-password check.
        // The toast matches changePassword's Kazakh message.
        type(activity, R.id.etOldPassword, "wrong1")
        type(activity, R.id.etNewPassword, "secret2")
        type(activity, R.id.etConfirmPassword, "secret2")
        click(activity, R.id.btnSave)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ағымдағы құпиясөз қате", ShadowToast.getTextOfLatestToast())

        type(activity, R.id.etOldPassword, "secret1")
        click(activity, R.id.btnSave)
        // The success toast is awaited first and the closing of the screen second. Logging in over
        // HTTP with secret2 afterwards proves the server stored the new password.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Құпиясөз сәтті өзгертілді" }
        idleUntil { shown(activity) == null }
        assertTrue(api("api/login", "login" to "keeper", "password" to "secret2").containsKey("access_token"))
    }

    @Test
    fun pickedImageIsCompressedAndUploadedAsNewAvatar() {
        val activity = openProfile("painter")
        // The declared permissions were granted earlier; the undeclared one is refused, as Android does.
        shadowOf(activity.application).grantPermissions(*activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // With every declared permission granted, the only request left is expected to be for
        // MEDIA_CONTENT_CONTROL.
        click(activity, R.id.ivNewAvatar)
        val refused = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.MEDIA_CONTENT_CONTROL), refused.requestedPermissions.toList())
        // Robolectric records permission requests but never answers them, so the denial is
        // delivered by hand. The picker is expected to start anyway.
        activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)

        val picked = File.createTempFile("picked", ".jpg", activity.cacheDir)
        // An 800x600 JPEG is written to the cache directory and returned below as the picked
        // file's Uri.
        picked.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val avatarView = activity.findViewById<ImageView>(R.id.civAvatar)!!
        val placeholder = avatarView.drawable
        // Delivers RESULT_OK with the file Uri to the activity, as if the picker had returned.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // Glide shows the uploaded avatar's link in place of the placeholder.
        idleUntil { avatarView.drawable.let { it != null && it !== placeholder } }
        // The uploaded avatar is fetched from the link the server stored, and only its bounds are
        // decoded.
        val avatar = (api("api/profile", get = true)["data"] as Map<*, *>)["avatar_url"] as String
        val bytes = OkHttpClient().newCall(Request.Builder().url(avatar).build()).execute().use { it.body()!!.bytes() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The 800x600 pick arriving as 200x150 shows it was scaled to a quarter before upload,
        // keeping its 4:3 ratio.
        assertEquals("200x150", "${bounds.outWidth}x${bounds.outHeight}")
    }

    @Test
    fun russianChangesProfileLabelsMenuAndHistoryTitle() {
        val activity = openProfile("linguist")
        click(activity, R.id.clLangLayout)
        assertTrue(shown(activity) is ChangeLangFragment)
        click(activity, R.id.clRusLayout)
        // Choosing Russian is expected to store "ru" at once, before the screen is left.
        assertEquals("ru", Paper.book().read<String>(PaperKey.LANGUAGE.constantKey))

        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After Back closes the language screen, the profile labels, the bottom menu titles and
        // the history title are expected in Russian without the activity being rebuilt.
        assertNull(shown(activity))
        assertEquals("Личный кабинет", text(activity, R.id.tvTitleProfileText))
        assertEquals("Редактировать профиль", text(activity, R.id.tvTitleProfile))
        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.menu
        assertEquals(listOf("Главная", "История", "Профиль"), (0..2).map { menu.getItem(it).title.toString() })
        assertEquals("История", text(activity, R.id.tvHistoryTitle))

        activity.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = R.id.tab_home
        val courses = activity.adapter.getItem(0).requireView()
        // The home page's grade label, read through the activity's adapter, is expected in Russian
        // too.
        idleUntil { courses.findViewById<TextView>(R.id.subject_group_grades)?.text.toString() == "5 класс" }
    }

    @Test
    fun privacyOpensAgreementAndLogoutReturnsToLogin() {
        val activity = openProfile("leaver")
        click(activity, R.id.clPrivacyLayout)
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertFalse(web.hasExtra(IntentExtraKey.LESSON_ID.constantKey))

        click(activity, R.id.clExitLayout)
        // Logout asks for confirmation first. Pressing the positive button is expected to open
        // LoginActivity and remove the stored token.
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(Paper.book().read<String>(PaperKey.TOKEN.constantKey))
    }

    @Test
    fun updatePromptShowsWhenNewerVersionIsReportedAndRatingFallsBackToDialog() {
        // Set on the ObjectTools held by Koin before the activity is built. Opening the profile is
        // then expected to show two dialogs, an update bottom sheet and a rating AlertDialog
        // titled in Kazakh.
        GlobalContext.get().get<ObjectTools>().isAppCheckVersion = true
        val activity = openProfile("updater")
        idleUntil { ShadowDialog.getShownDialogs().size == 2 }
        val prompt = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().single()
        assertTrue(prompt.isShowing && prompt.findViewById<View>(R.id.btnUpdate) != null)
        val rating = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single()
        assertEquals("Бізді бағалаңыз", rating.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        prompt.dismiss()

        // A newer version found while MainActivity is registered is reported from a worker thread.
        Thread { activity.obj.objectTools?.onNewVersion() }.apply { start(); join() }
        // The first sheet was dismissed, so one sheet showing means the report from the worker
        // thread opened a new prompt.
        idleUntil { ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().count { it.isShowing } == 1 }
    }
}
