/*
 * Exercises LoginActivity's sign-in, sign-up, password recovery and Google sign-in screens under
 * Robolectric against the shared test server. Accounts are registered straight through the
 * server's API with unique addresses. The UI is then filled in and tapped through fragments found
 * by their tags. A sign-in counts as done only when Paper holds a token that the profile endpoint
 * maps to the same e-mail, and the activity has started MainActivity and is finishing. Server
 * errors are checked through toasts or the recovery message, and input checks through EditText
 * errors with nothing sent.
 */
package com.symebex.bilimland

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.fragment.login.SignInFragment
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.viewmodels.LoginViewModel
import io.paperdb.Paper
import java.util.UUID
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own client for direct
     * calls.
     */
    private val http = OkHttpClient()

    private fun newEmail() = "u" + UUID.randomUUID().toString().take(8) + "@mail.kz"

    /** Registers through the stand-in's API, as another device would. */
    private fun register(email: String, password: String) {
        val form = FormBody.Builder().add("email", email).add("password", password).add("password_confirm", password).build()
        // The reply's status is not read; the response is only closed to release the connection.
        http.newCall(Request.Builder().url(server.baseUrl() + "api/register").post(form).build()).execute().close()
    }

    private fun open(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Tags such as SIGN_IN_FRAGMENT find the screen the activity currently holds; a missing
     * fragment or view throws.
     */
    private fun LoginActivity.screen(tag: String): View = supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    private fun View.fill(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> findViewById<EditText>(id)!!.setText(text) }

    /**
     * Idling the main looper runs the UI work posted by the tap, but a server reply still needs
     * idleUntil.
     */
    private fun View.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun token(): String? = Paper.book().read<String>(PaperKey.TOKEN.constantKey)

    /**
     * ShadowToast counts every toast shown in the test, so count is the expected running total,
     * not the number of new toasts.
     */
    private fun awaitToast(count: Int): String {
        idleUntil { ShadowToast.shownToastCount() == count }
        return ShadowToast.getTextOfLatestToast()
    }

    /** The stored token is one the server accepts for this user, and the main screen replaces login. */
    private fun assertSignedIn(activity: LoginActivity, email: String) {
        // Waiting on a non-null token proves a new sign-in only if any earlier token was deleted
        // first.
        idleUntil { token() != null }
        val profile = Request.Builder().url(server.baseUrl() + "api/profile").header("Authorization", "Bearer ${token()}").build()
        val body = http.newCall(profile).execute().use { it.body()!!.string() }
        assertEquals(email, JSONObject(body).getJSONObject("data").getString("email"))
        // nextStartedActivity consumes the intent, so each started activity can be checked once.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInShowsServerErrorThenSignsInByEmailAndByLogin() {
        val email = newEmail()
        register(email, "secret1")
        val first = open()
        first.screen("SIGN_IN_FRAGMENT").run { fill(R.id.etLogin to email, R.id.etPassword to "wrong12"); click(R.id.btnSignIn) }
        assertEquals("Логин немесе құпиясөз қате", awaitToast(1))

        // Only the password is refilled; the login field still holds the e-mail from the failed
        // try.
        first.screen("SIGN_IN_FRAGMENT").run { fill(R.id.etPassword to "secret1"); click(R.id.btnSignIn) }
        assertSignedIn(first, email)
        assertEquals(false, Paper.book().read<Boolean>(PaperKey.SOCIAL.constantKey))

        // Without this delete, the next assertSignedIn would pass at once on the old token.
        Paper.book().delete(PaperKey.TOKEN.constantKey)
        val second = open()
        second.screen("SIGN_IN_FRAGMENT").run {
            // The part before @ is this user's login, so this signs the same user in by login.
            fill(R.id.etLogin to email.substringBefore('@'), R.id.etPassword to "secret1")
            click(R.id.btnSignIn)
        }
        assertSignedIn(second, email)

        // Recreation must restore the sign-in screen without adding a second SignInFragment.
        val recreated = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate().get()
        assertEquals(1, recreated.supportFragmentManager.fragments.count { it is SignInFragment })
    }

    @Test
    fun signUpShowsServerErrorThenSignsUp() {
        val taken = newEmail()
        register(taken, "secret1")
        val activity = open()
        activity.screen("SIGN_IN_FRAGMENT").click(R.id.tvSignUp)
        val screen = activity.screen("SIGN_UP_FRAGMENT")
        screen.fill(R.id.etEmail to taken, R.id.etPassword to "secret1", R.id.etPasswordConfirm to "secret1")
        screen.click(R.id.btnSignUp)
        assertEquals("Бұл электрондық пошта тіркелген", awaitToast(1))

        val email = newEmail()
        // Only the e-mail changes; the passwords typed before are reused.
        screen.fill(R.id.etEmail to email)
        screen.click(R.id.btnSignUp)
        assertSignedIn(activity, email)
    }

    @Test
    fun recoveryShowsServerMessageForKnownEmailAndErrorForUnknown() {
        val email = newEmail()
        register(email, "secret1")
        val activity = open()
        activity.screen("SIGN_IN_FRAGMENT").click(R.id.tvForgetPassword)
        val screen = activity.screen("FORGET_FRAGMENT")
        val message = screen.findViewById<TextView>(R.id.tvMessage)!!
        screen.fill(R.id.etEmail to email)
        screen.click(R.id.btnSend)
        // The message stays empty until the reply arrives, so the wait ends on the first text.
        idleUntil { message.text.isNotEmpty() }
        assertEquals("Құпиясөзді қалпына келтіру нұсқаулары $email мекенжайына жіберілді", message.text.toString())

        screen.fill(R.id.etEmail to newEmail())
        screen.click(R.id.btnSend)
        // The second wait ends once the message no longer contains the first address, which shows
        // the second reply has been handled.
        idleUntil { !message.text.contains(email) }
        assertEquals("Бұл электрондық поштамен пайдаланушы табылмады", message.text.toString())
    }

    @Test
    fun googleResultSignsInAndStoresSocialNames() {
        val email = newEmail()
        val activity = open()
        activity.screen("SIGN_IN_FRAGMENT").click(R.id.ivGoogle)
        // The Google button started an activity for result; its request is captured so the result
        // can be delivered to it.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The library's own factory (id, id token, e-mail, display, given and family name, photo,
        // expiry, obfuscated id, scopes); GoogleSignIn.getSignedInAccountFromIntent reads this extra.
        val account = GoogleSignInAccount.zaa("g-42", null, email, "Ann Lee", "Ann", "Lee", null, 0L, "obfuscated", emptySet())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))

        // The account returned must end in a server token for the same e-mail, with SOCIAL stored
        // as true.
        assertSignedIn(activity, email)
        assertEquals(true, Paper.book().read<Boolean>(PaperKey.SOCIAL.constantKey))
        assertEquals("Ann", Paper.book().read<String>(PaperKey.SOCIAL_FIRSTNAME.constantKey))
        assertEquals("Lee", Paper.book().read<String>(PaperKey.SOCIAL_LASTNAME.constantKey))
    }

    @Test
    fun emptyFieldAndMalformedEmailAreShownAndNotSent() {
        val activity = open()
        val fragment = activity.supportFragmentManager.findFragmentByTag("SIGN_IN_FRAGMENT")!!
        val screen = fragment.requireView()
        val login = screen.findViewById<EditText>(R.id.etLogin)!!
        // The login is left empty while a password is set, so only the login field should be
        // marked.
        screen.fill(R.id.etPassword to "secret1")
        screen.click(R.id.btnSignIn)
        assertEquals(activity.getString(R.string.field_required), login.error?.toString())

        // An address without a domain suffix is rejected as invalid, and the password field stays
        // free of errors.
        screen.fill(R.id.etLogin to "ann@mail")
        screen.click(R.id.btnSignIn)
        assertEquals(activity.getString(R.string.invalid_email), login.error?.toString())
        assertNull(screen.findViewById<EditText>(R.id.etPassword)!!.error)

        // A request sets its loading state as it is sent; none was.
        assertNull(ViewModelProvider(fragment)[LoginViewModel::class.java].signInResponse().value)
        // No activity started, no token stored and no toast shown show the invalid input went no
        // further.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(token())
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
