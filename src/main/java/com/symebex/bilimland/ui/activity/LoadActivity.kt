/*
 * Gates startup on a first-run flag kept in Paper storage. When the flag is set, it shows a
 * Russian/Kazakh picker. Otherwise it jumps to the login or main screen, chosen by whether a token
 * is stored, and closes itself. The picker marks the chosen language by swapping two preloaded
 * background/colour pairs between the two labels. Tapping a language relabels the screen in that
 * language, and Next opens SplashActivity.
 */
package com.symebex.bilimland.ui.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.symebex.bilimland.R
import com.symebex.bilimland.utils.enums.LangEnum
import com.symebex.bilimland.utils.enums.PaperKey

import io.paperdb.Paper

import kotlinx.android.synthetic.main.activity_load.*

class LoadActivity : BaseActivity(), View.OnClickListener {
    // Resolved colour ints and drawables filled once by setResources; the lateinit drawables must
    // be set before setRussian or setKazakh reads them.
    private var activeTextColorResource = 0
    private lateinit var activeTextBackgroundResource: Drawable
    private var notActiveTextColorResource = 0
    private lateinit var notActiveTextBackgroundResource: Drawable

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before the layout is inflated so the views pick it up.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_load)

        // A missing FIRST key reads as true, so a fresh install shows the picker; setResources
        // runs first because setInitialState uses the drawables.
        if (Paper.book().read(PaperKey.FIRST.constantKey, true)) {
            setResources()
            setInitialState()
            initClickListeners()
        } else {
            // An absent token reads as "", which leads to LoginActivity; any non-empty token leads
            // to MainActivity, and finish keeps this screen off the back stack.
            val isEmpty = Paper.book().read(PaperKey.TOKEN.constantKey, "").isEmpty()

            startActivity(Intent(this, if (isEmpty)
                LoginActivity::class.java else MainActivity::class.java))
            finish()
        }
    }

    private fun initClickListeners() {
        tvRusLanguage.setOnClickListener(this)
        tvKazLanguage.setOnClickListener(this)
        tvNextButton.setOnClickListener(this)
    }

    private fun setInitialState() {
        // With no stored language the default is Kazakh; any other stored value, Russian included,
        // gets the Russian styling.
        val isKazLanguage = Paper.book().read(
            PaperKey.LANGUAGE.constantKey,
            LangEnum.KAZAKH.constantKey
        ) == LangEnum.KAZAKH.constantKey

        if (isKazLanguage) setKazakh() else setRussian()
    }

    private fun setRussian() {
        tvRusLanguage.background = activeTextBackgroundResource
        tvKazLanguage.background = notActiveTextBackgroundResource

        tvRusLanguage.setTextColor(activeTextColorResource)
        tvKazLanguage.setTextColor(notActiveTextColorResource)
    }

    private fun setKazakh() {
        tvRusLanguage.background = notActiveTextBackgroundResource
        tvKazLanguage.background = activeTextBackgroundResource

        tvRusLanguage.setTextColor(notActiveTextColorResource)
        tvKazLanguage.setTextColor(activeTextColorResource)
    }

    private fun setResources() {
        activeTextColorResource = ContextCompat.getColor(this, R.color.white)
        activeTextBackgroundResource = ContextCompat.getDrawable(this, R.drawable.rounded_green_box)!!
        notActiveTextColorResource = ContextCompat.getColor(this, R.color.blue_ripple)
        notActiveTextBackgroundResource = ContextCompat
            .getDrawable(this, R.drawable.rounded_blue_ripple_box)!!
    }

    // Stores the language through setLang, then re-reads the two labels from the Resources that
    // getResByLocale returns, so the text changes without recreating the activity.
    private fun updateTexts(langKey: String) {
        setLang(langKey)

        val res = getResByLocale()

        choose_lang_text.text = res.getString(R.string.choose_lang)
        tvNextButton.text = res.getString(R.string.continue_text)
    }

    private fun onRusLanguage() {
        // The tapped label is disabled while texts and styling change and re-enabled afterwards.
        tvRusLanguage.isEnabled = false

        updateTexts(LangEnum.RUSSIAN.constantKey)
        setRussian()

        tvRusLanguage.isEnabled = true
    }

    private fun onKazLanguage() {
        tvKazLanguage.isEnabled = false

        updateTexts(LangEnum.KAZAKH.constantKey)
        setKazakh()

        tvKazLanguage.isEnabled = true
    }

    private fun onNextButton() {
        tvNextButton.isEnabled = false

        // Nothing is saved here; finish after starting SplashActivity means Back does not return
        // to the picker.
        startActivity(Intent(this, SplashActivity::class.java))

        tvNextButton.isEnabled = true

        finish()
    }

    override fun onClick(v: View?) {
        // A null view or any other id matches no branch and is ignored.
        when (v?.id) {
            R.id.tvKazLanguage -> onKazLanguage()
            R.id.tvRusLanguage -> onRusLanguage()
            R.id.tvNextButton -> onNextButton()
        }
    }
}
