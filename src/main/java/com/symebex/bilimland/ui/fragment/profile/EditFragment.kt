/*
 * Fills the edit form from the arguments, sends all five fields to the view model on save and
 * reacts to the result. The loader follows the request, success returns to the previous screen, a
 * 401 signs the user out, and other failures appear as a toast. The view model is built in
 * onCreate with the stored token and API language, and its update LiveData is observed against the
 * view lifecycle.
 */
package com.symebex.bilimland.ui.fragment.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.symebex.bilimland.R
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.models.response.Section
import com.symebex.bilimland.network.errorBodyAs
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.EditProfileViewModel
import io.paperdb.Paper
import kotlinx.android.synthetic.main.fragment_edit.*

/**
 * Edits the profile fields that ProfileFragment passes as the arguments "email", "login",
 * "bornDate", "name" and "surname".
 */
class EditFragment : BaseFragment() {

    private lateinit var viewModel: EditProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory uses the token and language only when no view model is kept for this
        // fragment yet.
        viewModel = ViewModelProvider(
            this,
            EditProfileViewModel.ViewModelFactory(
                Paper.book().read(PaperKey.TOKEN.constantKey, ""),
                Paper.book().read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey)!!
            )
        ).get(EditProfileViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = toolbarEdit
        setArrowButtonColor()
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        // Without arguments the fields keep what the layout gives them. A missing key sets a
        // field's text to null, which an EditText shows as empty.
        arguments?.let {
            etEmail.setText(it.getString("email"))
            etLogin.setText(it.getString("login"))
            etBornDate.setText(it.getString("bornDate"))
            etName.setText(it.getString("name"))
            etSurname.setText(it.getString("surname"))
        }

        viewModel.updateProfileResponse().observe(viewLifecycleOwner, Observer { consumeResponse(it) })

        // The fields are sent as typed, including empty ones; nothing is checked before the
        // request.
        btnSave.setOnClickListener {
            viewModel.updateProfile(
                etEmail.text.toString(),
                etLogin.text.toString(),
                etBornDate.text.toString(),
                etName.text.toString(),
                etSurname.text.toString()
            )
        }
    }

    private fun consumeResponse(response: ApiResponse) {
        when (response.status) {
            // Here the LOADING state drives the loader, instead of the loader being shown before
            // the request.
            Status.LOADING -> showLoader()
            Status.SUCCESS -> {
                cancelLoader()
                // Success leaves the screen through onBackPressed without reading the response
                // body.
                activity!!.onBackPressed()
            }
            Status.ERROR -> {
                cancelLoader()
                // A 401 deletes the stored token, opens LoginActivity and finishes this activity,
                // so Back does not return to it.
                if (response.error!!.code() == 401) {
                    Paper.book().delete(PaperKey.TOKEN.constantKey)
                    startActivity(Intent(activity, LoginActivity::class.java))
                    activity!!.finish()
                } else {
                    // The error body is parsed as Section for its error list, and the first entry
                    // is shown. Otherwise the HTTP reason phrase is shown, for example when the
                    // body is not JSON or the list is empty.
                    showToast(response.error.errorBodyAs(Section::class.java)?.error?.firstOrNull()
                        ?: response.error.message())
                }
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
