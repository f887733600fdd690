/*
 * Asks the server to start a password reset for an e-mail address and shows the server's answer in
 * one text view. The view model is created in onCreate with the stored API language. onViewCreated
 * observes its reset-password LiveData against the view lifecycle, and the send button makes a
 * request only after the e-mail field passes checkFields. Every outcome (success, server error or
 * exception) ends as text in tvMessage.
 */
package com.symebex.bilimland.ui.fragment.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.symebex.bilimland.R
import com.symebex.bilimland.models.BaseResponse
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.network.errorBodyAs
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.ui.fragment.base.checkFields
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.ForgetPasswordViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_forget_password.*

class ForgetPasswordFragment : BaseFragment() {

    private lateinit var viewModel: ForgetPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paper returns the Kazakh code when no language is stored, and the non-null assertion
        // relies on that default. The factory runs only when no view model is kept for this
        // fragment yet.
        viewModel = ViewModelProvider(
            this,
            ForgetPasswordViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(ForgetPasswordViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forget_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.resetPasswordResponse().observe(viewLifecycleOwner, Observer { consumeResponse(it) })

        btnSend.setOnClickListener {
            // etEmail is both the only checked field and the e-mail field. An empty address gets
            // the required-field error, and a filled but malformed one gets the invalid-email
            // error.
            if (checkFields(etEmail, email = etEmail))
                viewModel.resetPassword(etEmail.text.toString())
        }
    }

    private fun consumeResponse(response: ApiResponse) {
        when (response.status) {
            // This screen shows nothing while loading.
            Status.LOADING -> {
            }
            Status.SUCCESS -> {
                tvMessage.text = (response.data!!.body() as BaseResponse?)?.message
            }
            Status.ERROR -> {
                // Uses the first entry of error, then the first of errors, then message from the
                // parsed body. It falls back to the HTTP reason phrase when the body cannot be
                // parsed or holds none of these. For example, a body with an empty error list and
                // a message shows that message.
                val error = response.error!!.errorBodyAs(BaseResponse::class.java)
                tvMessage.text = error?.error?.firstOrNull() ?: error?.errors?.firstOrNull()
                        ?: error?.message ?: response.error.message()
            }
            Status.THROWABLE -> {
                // A null exception message leaves tvMessage empty, because TextView treats null
                // text as empty.
                tvMessage.text = response.throwabl!!.message
            }
        }
    }
}
