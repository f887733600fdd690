/*
 * Shows the signed-in user's profile and routes its settings actions. onCreate builds
 * ProfileViewModel from the stored token and API language and requests the profile. onViewCreated
 * subscribes to three LiveData streams, and consumeResponse tells them apart by a case number
 * before rendering the name, email and avatar. Row clicks go through onClick to handlers that push
 * the edit, password or language fragment onto MainActivity's back stack, open the image picker,
 * show the logout dialog or open WebViewActivity. A picked image is compressed by Luban and
 * uploaded as multipart, and a 401 from a profile or avatar request or a confirmed logout wipes
 * the stored session and moves to LoginActivity.
 */
package com.symebex.bilimland.ui.fragment.profile

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.symebex.bilimland.R
import com.symebex.bilimland.models.BaseResponse
import com.symebex.bilimland.models.response.ApiResponse
import com.symebex.bilimland.models.response.Section
import com.symebex.bilimland.ui.activity.BaseActivity
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.activity.WebViewActivity
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.ui.fragment.main.HistoryFragment
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.FragmentTagEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.enums.Status
import com.symebex.bilimland.viewmodels.ProfileViewModel
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.paperdb.Paper
import java.io.File
import kotlinx.android.synthetic.main.fragment_profile.view.*
import me.shaohui.advancedluban.Luban
import me.shaohui.advancedluban.OnCompressListener
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileFragment : BaseFragment(), View.OnClickListener {

    private lateinit var viewModel: ProfileViewModel
    /**
     * Prefix passed as the tag to onLog, so log lines from this class start with
     * "ProfileFragment.".
     */
    private val THIS_CLASS = "ProfileFragment."

    // request codes
    private val REQUEST_CODE_CAMERA = 1
    /**
     * onActivityResult handles both request codes the same way, by reading the first picked image
     * from the result Intent.
     */
    private val REQUEST_CODE_GALLERY = 2

    companion object {
        /**
         * Takes no arguments; all profile data is fetched by the view model after creation.
         */
        fun newInstance(): ProfileFragment = ProfileFragment()
    }

    //class var
    private var email = ""
    private var surname = ""
    private var name = ""
    /**
     * lateinit and read only in setInfo, which runs after renderResponse assigns it; reading it
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var avatar: String
    private var login = ""
    private var bornDate = ""
    /**
     * Relabels the screen on every back stack change, so texts follow a language picked in
     * ChangeLangFragment once it is popped. Registered in onViewCreated and removed in
     * onDestroyView so it never touches a destroyed view.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener { changeUiByLang() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The token must already be stored; if it is missing, the !! in the factory call throws
        // and the fragment fails to create.
        val token = Paper.book().read<String>(PaperKey.TOKEN.constantKey)
        // Falls back to Kazakh when no API language has been saved.
        val apiLang = Paper.book().read<String>(
            PaperKey.API_LANGUAGE.constantKey,
            ApiLangEnum.KAZAKH.constantKey
        )
        val factory = ProfileViewModel.ViewModelFactory(token!!, apiLang)
        viewModel = ViewModelProvider(this, factory).get(ProfileViewModel::class.java)

        // The loader belongs to the activity's SwipeRefreshLayout, so it can be shown before this
        // fragment has a view; consumeResponse hides it when the request finishes.
        showLoader()
        viewModel.getProfile()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The second argument is the case number consumeResponse uses to choose the renderer: 1
        // profile, 2 logout, 3 avatar.
        viewModel.profileResponse().observe(viewLifecycleOwner, Observer { response ->
            consumeResponse(response, 1)
        })

        viewModel.logoutResponse().observe(viewLifecycleOwner, Observer { response ->
            consumeResponse(response, 2)
        })

        viewModel.avatarResponse().observe(viewLifecycleOwner, Observer { response ->
            consumeResponse(response, 3)
        })

        initClickListeners()

        (activity as MainActivity).manager.addOnBackStackChangedListener(backStackListener)

        //check connection status
        if (!isOnline())
            // Offline at view creation, the no-connection layout replaces the profile content;
            // changeUi later reloads and swaps back when the connection returns.
            onPageVisible(false)

    }


    private fun initClickListeners() {
        requireView().clEditLayout.setOnClickListener(this)
        requireView().clPasswordLayout.setOnClickListener(this)
        requireView().clExitLayout.setOnClickListener(this)
        requireView().ivNewAvatar.setOnClickListener(this)
        requireView().clLangLayout.setOnClickListener(this)
        requireView().clPrivacyLayout.setOnClickListener(this)

    }

    /**
     * Shared handler for all three streams. LOADING only logs. SUCCESS renders case 1 as a Section
     * and case 3 as a BaseResponse, while case 2 only hides the loader.
     */
    private fun consumeResponse(apiResponse: ApiResponse, caseNumber: Int) {

        when (apiResponse.status) {
            Status.LOADING -> {
                onLog(THIS_CLASS, "Loading")
            }
            Status.SUCCESS -> {
                // Any exception while casting or rendering, including a NullPointerException from
                // the !! checks in the renderers, is caught and printed, so a bad body leaves the
                // old values on screen.
                try {
                    cancelLoader()
                    if (caseNumber == 1) {
                        renderResponse(apiResponse.data!!.body() as Section)
                    } else if (caseNumber == 3) {
                        renderAvatarResponse(apiResponse.data!!.body() as BaseResponse)

                    }
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }
            Status.ERROR -> {
                // A 401 means the stored token was rejected, so the session is cleared and the
                // user sent to login; any other error code only hides the loader.
                if (apiResponse.error!!.code() == 401) {
                    deleteTokenAndGoToLoadActivity()
                }
                cancelLoader()
            }

            Status.THROWABLE -> {
                cancelLoader()
            }
        }
    }

    /**
     * Copies the server profile into the fields, then setInfo pushes them into the views. A null
     * profile skips everything, including cancelLoader.
     */
    private fun renderResponse(data: Section) {

        val profile = data.data
        profile?.let {
            login = it.login!!
            email = it.email!!
            avatar = it.avatarUrl!!
            bornDate = it.bornDate!!
            // An empty server first name falls back to the one saved from social login, defaulting
            // to "". Example: firstname "" with SOCIAL_FIRSTNAME "A" gives name "A".
            name =
                if (it.firstname!!.isNotEmpty()) it.firstname!! else Paper.book().read(
                    PaperKey.SOCIAL_FIRSTNAME.constantKey,
                    ""
                )
            surname =
                if (it.surname!!.isNotEmpty()) it.surname!! else Paper.book().read(
                    PaperKey.SOCIAL_LASTNAME.constantKey,
                    ""
                )
            setInfo()
            cancelLoader()
        }
    }

    private fun renderAvatarResponse(data: BaseResponse) {

        // Only a successful upload replaces the avatar image, loaded from the returned link; the
        // loader is hidden either way.
        if (data.success!!) {
            Glide.with(activity!!)
                .load(data.linkImg)
                .into(requireView().civAvatar)
        }
        cancelLoader()
    }

    /**
     * Ends the Facebook session when one exists, removes the token and the saved social names,
     * then starts LoginActivity and finishes the host activity.
     */
    private fun deleteTokenAndGoToLoadActivity() {
        cancelLoader()
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.setCurrentAccessToken(null)
            LoginManager.getInstance().logOut()
        }
        Paper.book().delete(PaperKey.TOKEN.constantKey)
        Paper.book().delete(PaperKey.SOCIAL_FIRSTNAME.constantKey)
        Paper.book().delete(PaperKey.SOCIAL_LASTNAME.constantKey)
        startActivity(Intent(activity, LoginActivity::class.java))
        activity!!.finish()
    }

    private fun setInfo() {
        requireView().tvProfileEmail.text = email
        // With both parts empty the label shows a single space.
        val fullName = "$name $surname"
        requireView().tvProfileName.text = fullName

        // An empty URL leaves whatever image the avatar view already shows.
        if (avatar.isNotEmpty()) {
            Glide.with(activity!!)
                .load(avatar)
                .into(requireView().civAvatar)

        }
    }


    /**
     * Each permission is requested only when not yet granted, each under its own request code, and
     * the single-image picker is started right after these calls.
     */
    private fun uploadPhoto() {
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.INTERNET
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.INTERNET), 3000)
        }

        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.MEDIA_CONTENT_CONTROL
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.MEDIA_CONTENT_CONTROL), 3600)
        }

        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2000)
        }

        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 200)
        }

        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 20)
        }

        ImagePicker.create(this)
            .single()
            .start(REQUEST_CODE_GALLERY)
    }

    @Suppress("SameParameterValue")
    private fun compressImgFile(resultFile: File) {

        // Gear 4 with size limits: at most 300 KB and 200 by 200 pixels, as the inline comments
        // state.
        Luban.compress(context, resultFile)
            .putGear(4)
            .setMaxSize(300)                // limit the final image size（unit：Kb）
            .setMaxHeight(200)              // limit image height
            .setMaxWidth(200)               // limit image width
            .launch(object : OnCompressListener {

                override fun onStart() {
                }

                override fun onSuccess(file: File?) {
                    // The compressed file is sent as the multipart field "avatar" under its own
                    // file name; the upload result arrives on avatarResponse and is handled as
                    // case 3.
                    val requestBody = RequestBody.create(MediaType.parse("image/*"), file!!)
                    val parts = MultipartBody.Part.createFormData("avatar", file.name, requestBody)
                    viewModel.updateAvatar(parts)
                }

                override fun onError(e: Throwable?) {
                    (activity as BaseActivity).showToast("compress error")
                }

            }
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {

            // Masking keeps only the low 16 bits of the request code, so 0x00010002 is treated as
            // 2, the gallery code.
            when (requestCode and 0x0000ffff) {
                REQUEST_CODE_CAMERA,
                REQUEST_CODE_GALLERY -> {
                    val image: Image? = ImagePicker.getFirstImageOrNull(data)
                    // Throws when the result has no image; the exception is not caught here.
                    val path = image?.path!!
                    compressImgFile(
                        File(path)
                    )
                }
            }
        }
    }


    private fun showDialog() {


        // Not cancelable, so the dialog closes only through its yes or no button.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity!!.resources.getString(R.string.logoutMessage))
            .setNegativeButton(
                activity!!.resources.getString(R.string.no),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                })
            .setPositiveButton(
                activity!!.resources.getString(R.string.yes),
                DialogInterface.OnClickListener { dialog, _ ->
                    logout()
                    dialog.cancel()
                }).setCancelable(false)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Logout is local: when online it clears the stored session and goes to login, otherwise it
     * shows the no-connection layout and keeps the session.
     */
    private fun logout() {
        if (isOnline())
            deleteTokenAndGoToLoadActivity()
        else
            onPageVisible(false)
    }

    /**
     * Exactly one of the two layouts is visible: the profile content when true, the no-connection
     * layout when false.
     */
    private fun onPageVisible(isVisible: Boolean) {
        requireView().svMainProfileLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView().clNoConnectionLayout.visibility = if (isVisible) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        // Accounts flagged as social login have no password row; a missing flag reads as false and
        // keeps the row visible.
        if (Paper.book().read(PaperKey.SOCIAL.constantKey, false) == true)
            requireView().clPasswordLayout.visibility = View.GONE
        else
            requireView().clPasswordLayout.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        (activity as MainActivity).manager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
    }

    override fun cancelLoader() {
        (activity as BaseActivity).cancelLoader()
    }

    override fun showLoader() {
        (activity as BaseActivity).showLoader((activity as MainActivity).findViewById<SwipeRefreshLayout>(R.id.swipe))
    }

    /**
     * Called on connection changes; a restored connection reloads the profile before the content
     * layout is shown again.
     */
    override fun changeUi(isConnected: Boolean) {
        if (isConnected) viewModel.getProfile()
        onPageVisible(isConnected)
    }

    /**
     * Rewrites the screen titles from resources, the first three bottom navigation titles from
     * MainActivity's locale-specific resources and the HistoryFragment title, then reloads the
     * profile. Any exception, such as requireView throwing when there is no view, is swallowed.
     */
    private fun changeUiByLang() {

        try {
            requireView().tvTitleProfileText.text = resources.getString(R.string.cabinet)
            requireView().findViewById<TextView>(R.id.tvTitleProfile).text =
                resources.getString(R.string.edit)
            requireView().findViewById<TextView>(R.id.title_password).text =
                resources.getString(R.string.password_hint)
            requireView().findViewById<TextView>(R.id.tvTitlePrivacy).text =
                resources.getString(R.string.privacy)
            requireView().findViewById<TextView>(R.id.tvTitleLang).text =
                resources.getString(R.string.lang)
            requireView().findViewById<TextView>(R.id.tvTitleExit).text =
                resources.getString(R.string.logout)

            (activity as MainActivity).findViewById<BottomNavigationView>(R.id.bottom_nav).menu.getItem(0).title =
                (activity as MainActivity).getResByLocale().getString(R.string.menu1)

            (activity as MainActivity).findViewById<BottomNavigationView>(R.id.bottom_nav).menu.getItem(1).title =
                (activity as MainActivity).getResByLocale().getString(R.string.menu2)

            (activity as MainActivity).findViewById<BottomNavigationView>(R.id.bottom_nav).menu.getItem(2).title =
                (activity as MainActivity).getResByLocale().getString(R.string.menu3)

            ((activity as MainActivity).adapter.getItem(1) as HistoryFragment).setTitleByLang()
            viewModel.getProfile()
        } catch (err: Exception) {
        }


    }

    /**
     * Passes the loaded fields to EditFragment and pushes it on MainActivity's back stack with
     * coursesStack cleared; offline it shows the no-connection layout instead. The row is disabled
     * for the duration of this call.
     */
    private fun onEditLayout() {
        requireView().clEditLayout.isEnabled = false
        if (isOnline()) {
            val editFragment = EditFragment()
            val bundle = Bundle()
            // These keys are the argument names EditFragment gets; the fields stay empty until a
            // successful profile load.
            bundle.putString("email", email)
            bundle.putString("login", login)
            bundle.putString("bornDate", bornDate)
            bundle.putString("name", name)
            bundle.putString("surname", surname)
            editFragment.arguments = bundle
            (activity as MainActivity).coursesStack = false
            (activity as MainActivity).setToBackStack(
                editFragment,
                FragmentTagEnum.ProfileFragment.constantKey
            )
        } else
            onPageVisible(false)
        requireView().clEditLayout.isEnabled = true
    }

    /**
     * Same navigation pattern as onEditLayout, pushing NewPasswordFragment without arguments.
     */
    private fun onPasswordLayout() {
        requireView().clPasswordLayout.isEnabled = false
        if (isOnline()) {
            (activity as MainActivity).coursesStack = false
            (activity as MainActivity).setToBackStack(
                NewPasswordFragment(),
                FragmentTagEnum.ProfileFragment.constantKey
            )
        } else
            onPageVisible(false)
        requireView().clPasswordLayout.isEnabled = true
    }

    private fun onExitLayout() {
        requireView().clExitLayout.isEnabled = false
        showDialog()
        requireView().clExitLayout.isEnabled = true
    }

    /**
     * Offline, the picker is not opened and the no-connection layout is shown instead.
     */
    private fun onNewAvatar() {
        requireView().ivNewAvatar.isEnabled = false
        if (isOnline())
            uploadPhoto()
        else
            onPageVisible(false)
        requireView().ivNewAvatar.isEnabled = true
    }

    /**
     * Unlike edit and password, this navigation does not check the connection; the back stack
     * listener relabels this screen after the language fragment is popped.
     */
    private fun onLangLayout() {
        requireView().clLangLayout.isEnabled = false
        (activity as MainActivity).coursesStack = false
        (activity as MainActivity).setToBackStack(
            ChangeLangFragment(),
            FragmentTagEnum.ProfileFragment.constantKey
        )
        requireView().clLangLayout.isEnabled = true
    }

    /**
     * Opens WebViewActivity without extras, with the loader shown and hidden around the call.
     */
    private fun onPrivacyLayout() {
        requireView().clPrivacyLayout.isEnabled = false
        showLoader()
        startActivity(Intent(activity, WebViewActivity::class.java))
        cancelLoader()
        requireView().clPrivacyLayout.isEnabled = true
    }

    /**
     * Dispatches by view id to the handlers bound in initClickListeners; a null view or an unknown
     * id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.clEditLayout -> {//edit
                onEditLayout()
            }
            R.id.clPasswordLayout -> {
                onPasswordLayout()
            }
            R.id.clExitLayout -> {
                onExitLayout()
            }
            R.id.ivNewAvatar -> {
                onNewAvatar()
            }
            R.id.clLangLayout -> {
                onLangLayout()
            }
            R.id.clPrivacyLayout -> {
                onPrivacyLayout()
            }
        }
    }

}
