/*
 * Sign-in screen offering both login and password and social sign-in. Both kinds of result go to
 * SocialBaseFragment's consumeLoginResponse. onViewCreated hands the base class the two social
 * icons, then asks it to set their listeners. It then observes the view model's plain and social
 * responses, and the boolean tells the handler which one it got. socialSignIn overrides the base
 * hook and forwards the e-mail, id and provider name to the view model.
 */
package com.symebex.bilimland.ui.fragment.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.fragment.base.SocialBaseFragment
import com.symebex.bilimland.ui.fragment.base.checkFields
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.viewmodels.LoginViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_sign_in.*

class SignInFragment : SocialBaseFragment() {

    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built with the stored API language. Kazakh's code is used when none has been saved.
        viewModel = ViewModelProvider(
            this,
            LoginViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(LoginViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The base class's google and facebook properties take this layout's two icons; both are
        // set before setSocialButtonsListeners runs.
        google = ivGoogle
        facebook = ivFacebook
        setSocialButtonsListeners()

        viewModel.signInResponse().observe(viewLifecycleOwner, Observer { consumeLoginResponse(it, false) })
        viewModel.signInWithSocialResponse().observe(viewLifecycleOwner, Observer { consumeLoginResponse(it, true) })

        // A login with "@" is taken for an e-mail and must be a valid one.
        btnSignIn.setOnClickListener {
            // For example, "ann" is only checked for emptiness, while "ann@x" also goes through
            // the e-mail check and gets the invalid-email error if it fails. The password is only
            // checked for emptiness.
            if (checkFields(etLogin, etPassword, email = if (etLogin.text.contains("@")) etLogin else null))
                viewModel.signIn(etLogin.text.toString(), etPassword.text.toString())
        }
        // LoginActivity.setFragment picks the page by this index. The cast throws if the fragment
        // is hosted by any other activity.
        tvSignUp.setOnClickListener { (activity as LoginActivity).setFragment(1) }
        tvForgetPassword.setOnClickListener { (activity as LoginActivity).setFragment(2) }
    }

    override fun socialSignIn(email: String, id: String, providerName: String) {
        viewModel.socialSignIn(email, id, providerName)
    }
}
