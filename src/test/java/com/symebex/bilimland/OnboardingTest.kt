/*
 * Robolectric tests of SplashActivity's pager: the page texts in the stored language, the swipe
 * direction and skip or start label that each page sets, and where start and Back lead. open
 * builds a fresh activity, and turnTo changes the page and drains the main looper so the change
 * has taken effect before the assertions run.
 */
package com.symebex.bilimland

import android.content.res.Configuration
import android.os.Looper
import android.widget.TextView
import com.symebex.bilimland.ui.activity.LoadActivity
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.SplashActivity
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.view.CustomViewPager
import com.symebex.bilimland.utils.view.CustomViewPager.SwipeDirection
import io.paperdb.Paper
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnboardingTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so the pager and its page
     * fragments exist when a test looks them up.
     */
    private fun open(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun SplashActivity.turnTo(page: Int) {
        findViewById<CustomViewPager>(R.id.viewPager)!!.currentItem = page
        // Runs whatever the page change posted to the main thread, so fragments, labels and swipe
        // rules reflect the new page.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun threePagesShowTheirTextsInTheStoredLanguageAndStartOpensLogin() {
        Paper.book().write(PaperKey.LANGUAGE.constantKey, "ru")
        val russian = Configuration().apply { setLocale(Locale("ru")) }
        val activity = open()
        // Expected strings are read from resources under a Russian configuration, so the check
        // follows the stored language rather than the default locale.
        val ru = activity.createConfigurationContext(russian).resources
        listOf(R.string.splash_text_1, R.string.splash_text_2, R.string.splash_text_3).forEachIndexed { page, text ->
            activity.turnTo(page)
            // This is the tag FragmentPagerAdapter gives a page's fragment. Page indexes 0 to 2
            // pair with splash_text_1 to splash_text_3 by list position.
            val fragment = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$page")!!
            assertEquals(ru.getString(text), fragment.requireView().findViewById<TextView>(R.id.tvSplashText)!!.text)
        }
        val start = activity.findViewById<TextView>(R.id.tvSkipText)!!
        assertEquals(ru.getString(R.string.start), start.text)

        // Start is clicked while the last page is showing. It is expected to store FIRST as false,
        // open LoginActivity and finish this screen.
        start.performClick()
        assertEquals(false, Paper.book().read<Boolean>(PaperKey.FIRST.constantKey))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun swipeRuleAndSkipTextFollowThePageAndBackReturnsToLanguageChooser() {
        val activity = open()
        val pager = activity.findViewById<CustomViewPager>(R.id.viewPager)!!
        val skip = activity.findViewById<TextView>(R.id.tvSkipText)!!
        // The middle page allows both directions, the last page only left and the first only
        // right. The label reads start only on the last page.
        activity.turnTo(1)
        assertEquals(SwipeDirection.all, pager.allowedSwipeDirection)
        activity.turnTo(2)
        assertEquals(SwipeDirection.left, pager.allowedSwipeDirection)
        assertEquals(activity.getString(R.string.start), skip.text)
        activity.turnTo(0)
        assertEquals(SwipeDirection.right, pager.allowedSwipeDirection)
        assertEquals(activity.getString(R.string.skip), skip.text)

        // Back is expected to open LoadActivity and finish this screen, not just close it.
        activity.onBackPressed()
        assertEquals(LoadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
