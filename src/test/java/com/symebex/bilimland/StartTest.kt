/*
 * Robolectric tests of where LoadActivity leads. On a first start it shows a language chooser,
 * retitles itself and stores "ru" when Russian is tapped, and moves on to SplashActivity. With
 * FIRST stored as false, it goes to LoginActivity without a stored token and to MainActivity with
 * one.
 */
package com.symebex.bilimland

import android.widget.TextView
import com.symebex.bilimland.ui.activity.LoadActivity
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.activity.SplashActivity
import com.symebex.bilimland.utils.enums.PaperKey
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun firstStartChoosesLanguageThenOpensOnboarding() {
        // This test stores no FIRST value, and the chooser title is expected in Kazakh.
        val activity = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.choose_lang_text)!!
        assertEquals("Тілді таңдаңыз", title.text.toString())

        activity.findViewById<TextView>(R.id.tvRusLanguage)!!.performClick()
        assertEquals("Выберите язык", title.text.toString())
        assertEquals("ru", Paper.book().read<String>(PaperKey.LANGUAGE.constantKey))

        activity.findViewById<TextView>(R.id.tvNextButton)!!.performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterStartOpensLoginWithoutTokenAndMainWithOne() {
        Paper.book().write(PaperKey.FIRST.constantKey, false)
        val first = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // FIRST stays false from before, so only the token differs between the two builds.
        Paper.book().write(PaperKey.TOKEN.constantKey, "token")
        val second = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
    }
}
