package com.symebex.bilimland.ui.fragment.base

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.facebook.CallbackManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Subclasses must assign google and facebook before calling setSocialButtonsListeners, or the
 * lateinit access throws.
 */
abstract class SocialBaseFragment : BaseFragment() {
    lateinit var google: ImageView
    lateinit var facebook: ImageView
    lateinit var callbackManager: CallbackManager
    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var fb: LoginButton

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(activity!!, gso)

        // The Facebook LoginButton is never added to a layout; the visible facebook ImageView
        // forwards clicks to it via performClick.
        fb = LoginButton(context)
        fb.setPermissions("email", "public_profile")
        // Binding to this fragment routes the Facebook login result to this fragment's
        // onActivityResult.
        fb.setFragment(this)
        callbackManager =
            CallbackManager.Factory.create()
    }

    fun setSocialButtonsListeners() {
        google.setOnClickListener {
            google.isEnabled = false

            // A cached Google account is signed out first so the account picker is shown again
            // instead of silently reusing it.
            if (GoogleSignIn.getLastSignedInAccount(activity) != null)
                mGoogleSignInClient.signOut().addOnCompleteListener(activity!!) { }

            val signInIntent = mGoogleSignInClient.signInIntent
            // 321 is the request code for the Google sign-in result
            startActivityForResult(signInIntent, 321)

            // Re-enabled right after launching, since startActivityForResult does not wait for the
            // result.
            google.isEnabled = true
        }

        facebook.setOnClickListener {
            facebook.isEnabled = false

            fb.performClick()

            facebook.isEnabled = true
        }
    }
}
