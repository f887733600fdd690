/*
 * Adds Google and Facebook sign-in to a fragment and turns the account from either provider into
 * one call to socialSignIn. onViewCreated builds the Google client and a Facebook LoginButton with
 * its callback, and setSocialButtonsListeners makes the google and facebook image views start
 * those flows, so a subclass must assign both views before calling it. Both flows report back
 * through onActivityResult: request code 321 is treated as Google, and every other code goes to
 * the Facebook callback manager. The first and last names picked up during sign-in are held in
 * fields until consumeLoginResponse stores them after a successful social login.
 */
package com.symebex.bilimland.ui.fragment.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.symebex.bilimland.models.LoginResponse
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.network.errorBodyAs
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import io.paperdb.Paper

abstract class SocialBaseFragment : BaseFragment() {
    lateinit var google: ImageView
    lateinit var facebook: ImageView
    lateinit var callbackManager: CallbackManager
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Built in code rather than inflated; the facebook image view starts its login flow through
     * performClick.
     */
    lateinit var fb: LoginButton
    /**
     * Set by whichever provider signed in last and read only by consumeLoginResponse when social
     * is true; they stay empty until a provider returns an account.
     */
    private var firstName = ""
    private var lastName = ""

    /**
     * Sends the account a provider ("google" or "facebook") signed in to this screen's view model.
     */
    abstract fun socialSignIn(email: String, id: String, providerName: String)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        // activity!! throws if the fragment is not attached when its view is created.
        mGoogleSignInClient = GoogleSignIn.getClient(activity!!, gso)

        fb = LoginButton(context)
        fb.setPermissions("email", "public_profile")
        // Binding the button to this fragment makes the Facebook login result arrive in this
        // fragment's onActivityResult, which forwards it to callbackManager.
        fb.setFragment(this)
        callbackManager =
            CallbackManager.Factory.create()
        fb.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // The me request asks for the fields listed below and runs its callback after the
                // network call; a null object or a missing field becomes an empty string before
                // socialSignIn is called.
                val request = GraphRequest.newMeRequest(result.accessToken) { obj, _ ->
                    firstName = obj?.optString("first_name") ?: ""
                    lastName = obj?.optString("last_name") ?: ""
                    socialSignIn(obj?.optString("email") ?: "", obj?.optString("id") ?: "", "facebook")
                }
                val parameters = Bundle()
                parameters.putString("fields", "id,email,first_name,last_name")
                request.parameters = parameters
                request.executeAsync()
            }

            // A cancelled Facebook login shows nothing and calls nothing.
            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
                showToast(error.message ?: error.toString())
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Must match the code passed to startActivityForResult in setSocialButtonsListeners.
        if (requestCode == 321) {
            try {
                // getResult throws ApiException when the Google sign-in failed or was cancelled,
                // and that is caught below.
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)!!
                firstName = account.givenName ?: ""
                lastName = account.familyName ?: ""
                socialSignIn(account.email ?: "", account.id ?: "", "google")
            } catch (e: ApiException) {
                showToast(e.message ?: e.statusCode.toString())
            }
        } else {
            // The Facebook callback manager dispatches this result to the callback registered in
            // onViewCreated.
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Handles a sign-in, sign-up or social sign-in reply: a token opens the main screen, a server
     * error shows its first errors entry, else its error, else its message.
     */
    fun consumeLoginResponse(response: ApiResponse, social: Boolean) {
        when (response.status) {
            Status.LOADING -> {
            }
            Status.SUCCESS -> {
                // If the body has no token, the method returns here: nothing is stored and no
                // screen opens.
                val token = (response.data!!.body() as LoginResponse?)?.token ?: return
                Paper.book().write(PaperKey.TOKEN.constantKey, token)
                Paper.book().write(PaperKey.SOCIAL.constantKey, social)
                if (social) {
                    // Only social logins store the names captured by the sign-in callbacks.
                    Paper.book().write(PaperKey.SOCIAL_FIRSTNAME.constantKey, firstName)
                    Paper.book().write(PaperKey.SOCIAL_LASTNAME.constantKey, lastName)
                }
                startActivity(Intent(activity, MainActivity::class.java))
                // Finishing the activity keeps the back button from returning to this screen after
                // login.
                activity!!.finish()
            }
            Status.ERROR -> {
                val error = response.error!!.errorBodyAs(LoginResponse::class.java)
                // Falls through in order: with errors = [] and error = null, firstOrNull gives
                // null, so message is shown, and the HTTP status message is used if the body could
                // not be read.
                showToast(error?.errors?.firstOrNull() ?: error?.error ?: error?.message ?: response.error.message())
            }
            Status.THROWABLE -> {
                showToast(response.throwabl!!.message ?: response.throwabl.toString())
            }
        }
    }

    fun setSocialButtonsListeners() {
        google.setOnClickListener {
            google.isEnabled = false

            // Signing out a cached account makes the sign-in intent ask for an account again; the
            // sign-out runs asynchronously and the intent is started without waiting for it.
            if (GoogleSignIn.getLastSignedInAccount(activity) != null)
                mGoogleSignInClient.signOut().addOnCompleteListener(activity!!) { }

            val signInIntent = mGoogleSignInClient.signInIntent
            // 321 is the request code for the Google sign-in result
            startActivityForResult(signInIntent, 321)

            // startActivityForResult returns without waiting for the result, so the button is
            // enabled again within this same click.
            google.isEnabled = true
        }

        facebook.setOnClickListener {
            facebook.isEnabled = false

            fb.performClick()

            facebook.isEnabled = true
        }
    }
}
