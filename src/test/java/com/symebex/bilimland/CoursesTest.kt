/*
 * Drives MainActivity under Robolectric against the shared test server. Each test registers a new
 * user and stores its token in Paper, then starts the activity and taps through the home grid, a
 * course's sections, lessons, the lesson page, history and the language switch. Server replies
 * arrive off the main thread, so every check that depends on them waits through idleUntil. Purely
 * local UI changes need the main looper idled only once. Helpers reach tab pages through the
 * activity's adapter and nested screens through the courses_fragments container, so those views
 * must exist before they are read.
 */
package com.symebex.bilimland

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.symebex.bilimland.ui.activity.LoginActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.ui.activity.WebViewActivity
import com.symebex.bilimland.ui.fragment.main.CategoryFragment
import com.symebex.bilimland.ui.fragment.main.SectionFragmentRedesign
import com.symebex.bilimland.ui.fragment.profile.AboutFragment
import com.symebex.bilimland.utils.enums.IntentExtraKey
import com.symebex.bilimland.utils.enums.PaperKey
import io.paperdb.Paper
import java.util.UUID
import net.cachapa.expandablelayout.ExpandableLayout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 7 to 11 and 17: courses, sections, lessons, the lesson page, history, connectivity. */
class CoursesTest : AppTest() {

    /** Registers a new user on the stand-in, stores its token as sign-in does, and returns it. */
    private fun signUp(): String {
        // A random UUID makes the address unique, so every call registers a new user although all
        // tests share one server.
        val body = FormBody.Builder().add("email", "u${UUID.randomUUID()}@mail.kz")
            .add("password", "secret1").add("password_confirm", "secret1").build()
        val response = OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "api/register").post(body).build()).execute()
        // org.json throws JSONException if the reply has no access_token, for instance when
        // registration was refused.
        val token = JSONObject(response.body()!!.string()).getString("access_token")
        // Every test calls this before starting an activity, so the app's first requests already
        // carry this user's token.
        Paper.book().write(PaperKey.TOKEN.constantKey, token)
        return token
    }

    /** A GET on the stand-in with the user's token, as the WebView or a logout sends it. */
    private fun get(path: String, token: String) = OkHttpClient().newCall(Request.Builder()
        .url(server.baseUrl() + path).header("Authorization", "Bearer $token").build()).execute().close()

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reads a tab's fragment view from the adapter; the tests use 0 for home, 1 for history and 2
     * for profile, and a page without a view throws here.
     */
    private fun MainActivity.page(index: Int): View = adapter.getItem(index).view!!

    private fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId = id
    }

    /**
     * Covers only rows currently attached to the RecyclerView, not every adapter item, and throws
     * if a row lacks the given TextView.
     */
    private fun RecyclerView.texts(id: Int) = children.map { it.findViewById<TextView>(id).text.toString() }.toList()

    /**
     * Null while the home grid is shown with no nested screen, which the back-navigation checks
     * rely on.
     */
    private fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.courses_fragments)

    /**
     * Waits for the three courses, taps the first, then waits until the nested screen's own list
     * has a row; that wait reads null-safely because the fragment or its view may not exist yet.
     */
    private fun MainActivity.openSections(): RecyclerView {
        val grid = page(0).findViewById<RecyclerView>(R.id.recyclerView)!!
        idleUntil { grid.childCount == 3 }
        grid.getChildAt(0).performClick()
        idleUntil { (shown()?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0) > 0 }
        return shown()!!.requireView().findViewById(R.id.recyclerView)!!
    }

    /**
     * The navigation icon is taken as the toolbar's first ImageButton child; first throws if there
     * is none.
     */
    private fun Toolbar.back() = children.first { it is ImageButton }.performClick()

    @Test
    fun homeTabShowsCoursesInTwoColumnsWithOddLastCentred() {
        signUp()
        val grid = startMain().page(0).findViewById<RecyclerView>(R.id.recyclerView)!!
        idleUntil { grid.childCount == 3 }

        // Two spans with three courses leave the third course alone on the second row.
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Математика", "Физика", "Қазақ тілі"), grid.texts(R.id.subject_group_name))
        // Equal start margins for the first two rows and a different one for the third show the
        // lone last item is placed apart from the column edge.
        val margin = { i: Int -> (grid.getChildAt(i).layoutParams as ViewGroup.MarginLayoutParams).marginStart }
        assertEquals(margin(0), margin(1))
        assertNotEquals(margin(0), margin(2))
    }

    @Test
    fun courseOpensItsSectionsAndAboutPage() {
        signUp()
        val main = startMain()
        val sections = main.openSections()
        val category = main.shown() as CategoryFragment
        assertEquals("Математика", category.requireView().findViewById<TextView>(R.id.tvCategoryTitle)!!.text.toString())
        assertEquals(2, sections.adapter!!.itemCount)
        val row = sections.getChildAt(0)
        assertEquals("Натурал сандар", row.findViewById<TextView>(R.id.text_grades).text.toString())
        // A new user has no progress, so the section shows 0.0%.
        assertEquals("0.0%", row.findViewById<TextView>(R.id.progress_percent).text.toString())
        assertEquals("4.5", row.findViewById<TextView>(R.id.numb_rating).text.toString())
        val description = row.findViewById<TextView>(R.id.description_text)
        assertEquals("Натурал сандарды оқу, жазу және салыстыру.", description.text.toString().trim())
        // Tapping the toggle lifts the line limit to Int.MAX_VALUE and changes its label.
        row.findViewById<TextView>(R.id.showAndHideText).performClick()
        assertEquals(Int.MAX_VALUE, description.maxLines)
        assertEquals("Жасыру", row.findViewById<TextView>(R.id.showAndHideText).text.toString())

        category.requireView().findViewById<View>(R.id.tvAboutCourse)!!.performClick()
        idleUntil { main.shown() is AboutFragment }
        main.shown()!!.requireView().findViewById<Toolbar>(R.id.toolbarAbout)!!.back()
        idleUntil { main.shown() is CategoryFragment }
        // Its view came back from the back stack: a connectivity change still finds it online.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, main.shown()!!.requireView().findViewById<View>(R.id.clNoConnectionLayout)!!.visibility)

        // Back on the grid, its taps are enabled again.
        main.onBackPressed()
        // Back from the category leaves the container empty, so shown() returns null.
        idleUntil { main.shown() == null }
        main.page(0).findViewById<RecyclerView>(R.id.recyclerView)!!.getChildAt(1).performClick()
        // While no nested view exists, ?.text yields null and toString() turns it into the text
        // null, so the wait keeps looping instead of throwing.
        idleUntil { main.shown()?.view?.findViewById<TextView>(R.id.tvCategoryTitle)?.text.toString() == "Физика" }
    }

    @Test
    fun sectionLessonOpensLessonPageWithHeadersAndRevokedTokenLogsOut() {
        val token = signUp()
        // The controller is kept so that the activity can be paused and resumed later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.openSections().getChildAt(0).findViewById<View>(R.id.begin_section).performClick()
        idleUntil { main.shown() is SectionFragmentRedesign }
        val section = main.shown()!!
        assertEquals(101, section.requireArguments().getInt(IntentExtraKey.INDEX.constantKey))
        assertEquals("Математика", section.requireArguments().getString(IntentExtraKey.TITLE.constantKey))
        val chapters = section.requireView().findViewById<ViewGroup>(R.id.llSpinnerContainer)!!
        // Chapters are plain child views of this container, one per chapter, so the wait counts
        // its children.
        idleUntil { chapters.childCount == 2 }
        // Back from a lesson, the section reloads and then hides the loader.
        controller.pause().resume()
        // The pause and resume stand for coming back from a lesson; the reload's loader must end
        // up GONE.
        val loader = main.findViewById<View>(R.id.progressLay)!!
        idleUntil { loader.visibility == View.GONE }

        val chapter = chapters.getChildAt(0)
        chapter.findViewById<View>(R.id.clShadowLayout).performClick()
        // Checked with no wait: the header tap expands the chapter at once, before its lessons
        // arrive.
        assertTrue(chapter.findViewById<ExpandableLayout>(R.id.expandableLayout).isExpanded)
        val lessons = chapter.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { lessons.childCount == 2 }
        assertEquals(listOf("Цифрлар мен сандар", "Разрядтар мен кластар"), lessons.texts(R.id.child))

        lessons.getChildAt(0).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so also captures it in started; a
        // second read would give the next intent or null.
        idleUntil { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        assertEquals(WebViewActivity::class.java.name, started!!.component!!.className)
        assertEquals(10111, started!!.getIntExtra(IntentExtraKey.LESSON_ID.constantKey, 0))
        assertEquals(View.GONE, loader.visibility)

        // Builds the lesson page from the captured intent, as the system would start it.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        assertEquals("Математика", page.findViewById<TextView>(R.id.lesson_title)!!.text.toString())
        val web = shadowOf(page.findViewById<WebView>(R.id.webView)!!)
        assertEquals(server.baseUrl() + "api/courses/lesson/10111/page", web.lastLoadedUrl)
        assertEquals("Bearer $token", web.lastAdditionalHttpHeaders["Authorization"])
        assertEquals("application/json", web.lastAdditionalHttpHeaders["Accept"])
        // kk here because this user never changed language.
        assertEquals("kk", web.lastAdditionalHttpHeaders["X-Localization"])
        // A download that no app can open leaves the page open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // A MIME type that nothing handles makes startActivity throw from here on; afterwards
        // btnClose must still finish the page.
        web.downloadListener.onDownloadStart(server.baseUrl() + "notes.xyz", "", "", "application/x-xyz", 1)
        page.findViewById<View>(R.id.btnClose)!!.performClick()
        assertTrue(page.isFinishing)

        get("api/logout", token)
        // The logout just sent revoked the token still in Paper, so this lesson's request is
        // refused and the app must finish, open LoginActivity and delete the stored token.
        lessons.getChildAt(1).performClick()
        idleUntil { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(null, Paper.book().read<String>(PaperKey.TOKEN.constantKey))
    }

    @Test
    fun homeTabReloadsCoursesInRussianAfterLanguageChange() {
        signUp()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val grid = main.page(0).findViewById<RecyclerView>(R.id.recyclerView)!!
        idleUntil { grid.childCount == 3 }

        main.tab(R.id.tab_profile)
        // The profile tab is page 2; its language row opens the chooser holding clRusLayout, which
        // the idle below lets appear.
        main.page(2).findViewById<View>(R.id.clLangLayout)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.clRusLayout)!!.performClick()
        main.tab(R.id.tab_home)
        // Returning home must reload the courses in the new language, shown by the Russian course
        // name appearing.
        idleUntil { grid.texts(R.id.subject_group_name).contains("Казахский язык") }
        assertEquals("5 класс", grid.texts(R.id.subject_group_grades)[0])

        // Recreated, the tabs reach the restored pages: Kazakh reloads them, a double tap scrolls up.
        val again = controller.recreate().get()
        again.tab(R.id.tab_profile)
        again.findViewById<View>(R.id.clLangLayout)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        again.findViewById<View>(R.id.clKazLayout)!!.performClick()
        again.tab(R.id.tab_home)
        val restored = again.page(0).findViewById<RecyclerView>(R.id.recyclerView)!!
        idleUntil { restored.texts(R.id.subject_group_name).contains("Қазақ тілі") }
        // Reselecting home twice while it is shown only has to run without an exception; no scroll
        // position is asserted.
        again.tab(R.id.tab_home)
        again.tab(R.id.tab_home)
    }

    @Test
    fun offlineBroadcastShowsOfflineLayoutAndReconnectReloads() {
        signUp()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cm = shadowOf(manager)
        // The current network is saved so it can be restored; null as the active network makes the
        // app see no connection.
        val network = manager.activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        val main = startMain()
        val offline = main.page(0).findViewById<View>(R.id.clNoConnectionLayout)!!
        val grid = main.page(0).findViewById<RecyclerView>(R.id.recyclerView)!!
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(0, grid.childCount)

        // Restoring the network and broadcasting the change must make the page fetch the courses
        // and hide the offline layout.
        cm.setActiveNetworkInfo(network)
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil { grid.childCount == 3 }
        assertEquals(View.GONE, offline.visibility)

        cm.setActiveNetworkInfo(null)
        // Sent with EXTRA_NO_CONNECTIVITY true, as the platform does when connectivity is lost.
        main.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        idleUntil { offline.visibility == View.VISIBLE }
    }

    @Test
    fun historyShowsNoResultThenOpenedLessonsWhichReopen() {
        val token = signUp()
        val empty = startMain()
        empty.tab(R.id.tab_history)
        val noResult = empty.page(1).findViewById<View>(R.id.clNoResult)!!
        // A new user has no history, so clNoResult shows once the history request returns.
        idleUntil { noResult.visibility == View.VISIBLE }

        get("api/courses/lesson/20111/page", token)
        get("api/courses/lesson/10111/page", token)
        // The lessons were opened on the server as 20111 then 10111; a second MainActivity loads
        // that history fresh.
        val main = startMain()
        main.tab(R.id.tab_history)
        val list = main.page(1).findViewById<RecyclerView>(R.id.recyclerView)!!
        idleUntil { list.childCount == 2 }
        assertEquals(View.GONE, main.page(1).findViewById<View>(R.id.clNoResult)!!.visibility)
        // Newest first: 10111, opened last, heads the list with its title, and 20111 follows.
        assertEquals(listOf("Цифрлар мен сандар", "Бірқалыпты қозғалыс"), list.texts(R.id.text_title))

        // The second row is lesson 20111, so the intent must carry that id and its course name.
        list.getChildAt(1).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(20111, started.getIntExtra(IntentExtraKey.LESSON_ID.constantKey, 0))
        assertEquals("Физика", started.getStringExtra(IntentExtraKey.CATEGORY_NAME.constantKey))
    }
}
