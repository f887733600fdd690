/*
 * Registration screen with e-mail, password and confirmation fields, plus the same social buttons
 * as the sign-in screen. The view model is built in onCreate with the stored API language.
 * onViewCreated wires the social icons into SocialBaseFragment and sends both the sign-up and
 * social responses through consumeLoginResponse. A sign-up starts only when checkFields passes.
 */
package com.symebex.bilimland.ui.fragment.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.fragment.base.SocialBaseFragment
import com.symebex.bilimland.ui.fragment.base.checkFields
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.viewmodels.RegisterViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_sign_up.*

class SignUpFragment : SocialBaseFragment() {

    private lateinit var viewModel: RegisterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(
            this,
            RegisterViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(RegisterViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives the base class this layout's two social icons before it sets their listeners.
        google = ivGoogle
        facebook = ivFacebook
        setSocialButtonsListeners()

        // false marks a plain sign-up result and true a social one, so the shared handler can tell
        // them apart.
        viewModel.signUpResponse().observe(viewLifecycleOwner, Observer { consumeLoginResponse(it, false) })
        viewModel.signInWithSocialResponse().observe(viewLifecycleOwner, Observer { consumeLoginResponse(it, true) })

        btnSignUp.setOnClickListener {
            // All three fields must be non-empty and etEmail must be a valid address. The three
            // texts then go to signUp as typed.
            if (checkFields(etEmail, etPassword, etPasswordConfirm, email = etEmail))
                viewModel.signUp(etEmail.text.toString(), etPassword.text.toString(), etPasswordConfirm.text.toString())
        }
    }

    // Overrides the base hook; the social provider's e-mail, id and name go to the view model
    // unchanged.
    override fun socialSignIn(email: String, id: String, providerName: String) {
        viewModel.socialSignIn(email, id, providerName)
    }
}
