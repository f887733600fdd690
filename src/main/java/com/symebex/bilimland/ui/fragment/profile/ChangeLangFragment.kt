/*
 * Lets the user choose between Russian and Kazakh. On view creation it reads the stored language
 * from Paper, marks the matching row and registers this fragment as the click listener for both
 * rows. A tap goes through onSelectLanguage, which flips the check icons, updates the title and
 * passes the chosen key to BaseActivity.setLang. After that, changeLang is called on the activity.
 * Everything uses requireView, so it is only valid between onViewCreated and view destruction.
 */
package com.symebex.bilimland.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.activity.BaseActivity
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.utils.enums.LangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import io.paperdb.Paper

class ChangeLangFragment : BaseFragment(), View.OnClickListener {

    private val THIS_CLASS = "ChangeLangFragment."

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_lang, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setInitState()
        initClickListeners()
    }

    private fun setInitState() {
        toolbar = requireView().findViewById(R.id.toolbarChangeLanguage)
        // A missing entry reads as the Kazakh key, and any stored value other than the Russian key
        // also takes the Kazakh branch below.
        val lang = Paper.book().read(PaperKey.LANGUAGE.getConstantKey(), LangEnum.KAZAKH.getConstantKey())
        if (lang == LangEnum.RUSSIAN.getConstantKey()) {
            // onSelectLanguage also calls setLang, so just opening this screen writes the current
            // language back through the activity.
            onSelectLanguage(true)
        } else {
            onSelectLanguage(false)
        }
        setArrowButtonColor()
    }

    private fun initClickListeners() {
        // Both rows share this fragment as their listener; onClick tells them apart by view id.
        requireView().findViewById<ConstraintLayout>(R.id.clRusLayout).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.clKazLayout).setOnClickListener(this)
        toolbar.setNavigationOnClickListener {
            toolbar.isEnabled = false
            activity?.onBackPressed() ?: throw NullPointerException()
            toolbar.isEnabled = true
        }
    }

    // true selects Russian, false selects Kazakh
    private fun onSelectLanguage(rus: Boolean) {
        // The two icons are always set opposite to each other, so exactly one row shows the
        // checked drawable.
        requireView().findViewById<ImageView>(R.id.ivRusImg).setImageDrawable(ContextCompat.getDrawable(activity ?: throw NullPointerException(), if (rus) {
            R.drawable.checked
        } else {
            R.drawable.unchecked
        }))
        requireView().findViewById<ImageView>(R.id.ivKazImg).setImageDrawable(ContextCompat.getDrawable(activity ?: throw NullPointerException(), if (rus) {
            R.drawable.unchecked
        } else {
            R.drawable.checked
        }))
        (activity as BaseActivity).setLang((if (rus) {
            LangEnum.RUSSIAN
        } else {
            LangEnum.KAZAKH
        }).getConstantKey())
        requireView().findViewById<TextView>(R.id.tvTitleText).text = resources.getText(if (rus) {
            R.string.langRUS
        } else {
            R.string.langKAZ
        })
    }

    private fun onRusLayout() {
        // The row is disabled while the selection and changeLang run and re-enabled afterwards,
        // with the same ordering as in onKazLayout.
        requireView().findViewById<ConstraintLayout>(R.id.clRusLayout).isEnabled = false
        onSelectLanguage(true)

        (activity as BaseActivity).changeLang()

        requireView().findViewById<ConstraintLayout>(R.id.clRusLayout).isEnabled = true
    }

    private fun onKazLayout() {
        requireView().findViewById<ConstraintLayout>(R.id.clKazLayout).isEnabled = false
        onSelectLanguage(false)

        (activity as BaseActivity).changeLang()

        requireView().findViewById<ConstraintLayout>(R.id.clKazLayout).isEnabled = true
    }

    override fun onClick(v: View?) {
        // A null view or any id other than the two rows falls through with no effect.
        when (v?.id) {
            R.id.clRusLayout -> onRusLayout()
            R.id.clKazLayout -> onKazLayout()
        }
    }

}
