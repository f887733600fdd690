/*
 * Password change screen. The old password and the new one, entered twice, are checked for
 * emptiness and sent to the view model, and the result is reported in a toast. The view model
 * comes from onCreate with the stored token and API language. Its LiveData drives the loader, and
 * a success also closes the screen with onBackPressed. There is no 401 branch, so every HTTP error
 * is shown the same way.
 */
package com.symebex.bilimland.ui.fragment.profile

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
import com.symebex.bilimland.viewmodels.NewPasswordViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_new_password.*

class NewPasswordFragment : BaseFragment() {

    private lateinit var viewModel: NewPasswordViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored token and language are used only when no view model is kept for this fragment
        // yet.
        viewModel = ViewModelProvider(
            this,
            NewPasswordViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.TOKEN.constantKey, ""),
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(NewPasswordViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = toolbarNewPassword
        setArrowButtonColor()
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        viewModel.newPasswordResponse().observe(viewLifecycleOwner, Observer { consumeResponse(it) })

        btnSave.setOnClickListener {
            // There is no email argument, so only emptiness is checked. Every field is visited
            // before the result is used, so two empty fields both show the required-field error.
            if (checkFields(etOldPassword, etNewPassword, etConfirmPassword))
                viewModel.changePassword(
                    etOldPassword.text.toString(),
                    etNewPassword.text.toString(),
                    etConfirmPassword.text.toString()
                )
        }
    }

    private fun consumeResponse(response: ApiResponse) {
        when (response.status) {
            Status.LOADING -> showLoader()
            Status.SUCCESS -> {
                cancelLoader()
                // Shows an empty toast when the body has no message; the screen closes in either
                // case.
                showToast((response.data!!.body() as BaseResponse?)?.message ?: "")
                activity!!.onBackPressed()
            }
            Status.ERROR -> {
                cancelLoader()
                // Uses the first entry of error, then the first of errors, then message, and
                // finally the HTTP reason phrase when the body cannot be parsed or lacks all
                // three.
                val error = response.error!!.errorBodyAs(BaseResponse::class.java)
                showToast(error?.error?.firstOrNull() ?: error?.errors?.firstOrNull()
                    ?: error?.message ?: response.error.message())
            }
            Status.THROWABLE -> {
                cancelLoader()
                // An exception without a message falls back to toString, which gives at least its
                // class name.
                showToast(response.throwabl!!.message ?: response.throwabl.toString())
            }
        }
    }
}
