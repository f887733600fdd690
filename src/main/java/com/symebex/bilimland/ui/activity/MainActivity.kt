/*
 * Hosts three pages (courses, history and profile) in a pager that cannot be swiped and switches
 * between them from the bottom navigation. onNavigationItemSelected keeps currentFragment in step
 * with the pager. When the user leaves the courses page it saves the stored language in initLang,
 * and on return it compares that value with storage to decide whether to clear the back stack and
 * reload the courses page. Nested screens are pushed onto the shared FragmentManager back stack by
 * setToBackStack and setToBackStackWithMenu, and are popped by onBackPressed and by the home-tap
 * handler.
 */
package com.symebex.bilimland.ui.activity

import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentTransaction

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator
import com.symebex.bilimland.R
import com.symebex.bilimland.tools.IObjectTools
import com.symebex.bilimland.ui.fragment.main.CoursesFragment
import com.symebex.bilimland.ui.fragment.main.HistoryFragment
import com.symebex.bilimland.ui.fragment.profile.ProfileFragment
import com.symebex.bilimland.utils.enums.ApiLangEnum
import com.symebex.bilimland.utils.enums.FragmentTagEnum
import com.symebex.bilimland.utils.enums.LangEnum
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.view.CustomViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.paperdb.Paper

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(), IObjectTools, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the pages in tab order; index 0 must stay a CoursesFragment because the home handlers
     * cast it.
     */
    lateinit var adapter: ViewPagerAdapter
    /**
     * Page index shown in the pager (0 courses, 1 history, 2 profile), changed only by the tab
     * handlers and not by back presses.
     */
    private var currentFragment = 0
    private lateinit var ft: FragmentTransaction
    /**
     * The pager adapter uses this same manager, so entries pushed here are the ones clearBackStack
     * and back presses pop.
     */
    var manager: FragmentManager = supportFragmentManager
    /**
     * Read only on the profile page: while false, a back press pops a single entry instead of
     * clearing the stack, and every back press sets it to true again.
     */
    var coursesStack = true
    /**
     * Used by onNewVersion so the dialog is always shown from the main thread.
     */
    protected val coroutines = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressLayout = progressLay
        bottom_nav.setOnNavigationItemSelectedListener(this)

        swipe.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.red),
                ContextCompat.getColor(this, R.color.splash_green),
                ContextCompat.getColor(this, R.color.yellow_btn)
        )

        adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(CoursesFragment(), FragmentTagEnum.CoursesFragment.constantKey)
        adapter.addFragment(HistoryFragment.newInstance(), FragmentTagEnum.HistoryFragment.constantKey)
        adapter.addFragment(ProfileFragment.newInstance(), FragmentTagEnum.ProfileFragment.constantKey)

        // With swiping off, the page changes only through the bottom navigation, which keeps
        // currentFragment matching the pager.
        viewPager.allowedSwipeDirection = CustomViewPager.SwipeDirection.none
        viewPager.setScrollDurationFactor(3.0)
        // A limit of 3 with three pages keeps every created page attached, so the courses page's
        // view stays reachable for the home-tap scroll.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = adapter

        bottom_nav.selectedItemId = R.id.tab_home
        bottom_nav.menu.getItem(0).isChecked = true

        obj.onAppRating(this)
        obj.setListener(this)
        if (obj.isAppCheckVersion) onNewVersion()
    }

    override fun onDestroy() {
        super.onDestroy()
        obj.removeListener()
    }

    /**
     * Language read from storage when the user leaves the courses page; the home handler compares
     * it with storage to detect a change made on another page.
     */
    var initLang: String = ""

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Checks only the tapped item by id and unchecks the rest.
        for (i in 0 until bottom_nav.menu.size()) {
            val menuItem = bottom_nav.menu.getItem(i)
            menuItem.isChecked = menuItem.itemId == item.itemId
        }

        return when (item.itemId) {
            R.id.tab_home -> {
                // True only when arriving from history or profile; a tap while already home runs
                // the double-tap logic and leaves the page as it is.
                if (checkCurrentFragment()) {

                    // For example, if the language was changed on the profile page, storage no
                    // longer matches initLang, so the nested screens are cleared and the courses
                    // page reloads.
                    if (initLang != Paper.book().read(PaperKey.LANGUAGE.constantKey,
                                    LangEnum.KAZAKH.constantKey)) {
                        clearBackStack()
                        currentFragment = 0
                        viewPager.setCurrentItem(0, false)
                       (adapter.getItem(0) as CoursesFragment).viewModel.changeLang(Paper.book()
                                .read(PaperKey.API_LANGUAGE.constantKey, ApiLangEnum.KAZAKH.constantKey))
                        (adapter.getItem(0) as CoursesFragment)
                                .changeUi((adapter.getItem(0) as CoursesFragment).isOnline())
                        (adapter.getItem(0) as CoursesFragment).adapter.notifyDataSetChanged()

                        // Records the new value so the next return home without a change takes the
                        // plain switch branch.
                        initLang = Paper.book().read(PaperKey.LANGUAGE.constantKey, LangEnum.KAZAKH.constantKey)
                    }
                    else
                    {
                        currentFragment = 0
                        viewPager.setCurrentItem(0, false)
                    }
                }

                true
            }
            R.id.tab_history -> {
                // initLang is saved only when leaving home; moving between history and profile
                // keeps that value, so a change made on either page is still detected.
                if (currentFragment == 0) {
                    initLang = Paper.book().read(PaperKey.LANGUAGE.constantKey, LangEnum.KAZAKH.constantKey)
                }
                setCurrentFragmentToViewPager(1)

                true
            }
            R.id.tab_profile -> {
                if (currentFragment == 0) {
                    initLang = Paper.book().read(PaperKey.LANGUAGE.constantKey, LangEnum.KAZAKH.constantKey)
                }

                setCurrentFragmentToViewPager(2)
                true
            }
            else -> true
        }
    }

    fun setToBackStack(fragment: Fragment, tag: String) {
        // Replaces the content of the profile_fragments container; commit is asynchronous, so
        // backStackEntryCount shows the entry only after the transaction runs.
        ft = manager.beginTransaction()
        ft.replace(R.id.profile_fragments, fragment).addToBackStack(tag).commit()
    }

    fun setToBackStackWithMenu(id: Int, fragment: Fragment, tag: String) {
        ft = manager.beginTransaction()
        ft.replace(id, fragment).addToBackStack(tag).commit()
    }

    fun clearBackStack() {
        // popBackStack is asynchronous, so this queues one pop per entry counted at the start;
        // with 3 entries, 3 pops are queued.
        for (entry in 0 until manager.backStackEntryCount) {
            manager.popBackStack()
        }
    }

    /**
     * Time in milliseconds of the last home tap made while on the courses page.
     */
    private var mainPressed: Long = 0

    // A second home tap within 300 ms scrolls the courses list to the top or clears the back stack.
    private fun checkCurrentFragment(): Boolean {
        return if (currentFragment == 1 ||
                currentFragment == 2) {
            true
        } else {
            if (manager.backStackEntryCount == 0) {
                // Taps at 1000 and 1200 ms give 1300 > 1200, so the second tap scrolls; a tap at
                // 1400 instead would not.
                if (mainPressed + 300 > System.currentTimeMillis()) {
                    ViewPropertyObjectAnimator
                            .animate((adapter.getItem(0) as CoursesFragment).view!!.findViewById<NestedScrollView>(R.id.nestedScrollView))
                            .scrollY(0)
                            .start()
                }
                // Updated on every tap, so each further quick tap also counts as a double tap.
                mainPressed = System.currentTimeMillis()
            } else {
                if (mainPressed + 300 > System.currentTimeMillis()) {
                    clearBackStack()
                }
                mainPressed = System.currentTimeMillis()
            }

            false
        }
    }

    private fun setCurrentFragmentToViewPager(number: Int) {
        // Tapping the tab already shown does nothing.
        if (currentFragment != number) {
            currentFragment = number
            viewPager.setCurrentItem(number, false)
        }
    }

    override fun onBackPressed() {
        // On history, and on profile while coursesStack is true, nested screens are cleared before
        // the default back handling runs; otherwise that handling pops one entry.
        if (currentFragment == 1) {
            clearBackStack()
        } else if (currentFragment == 2 && coursesStack) {
            clearBackStack()
        }

        super.onBackPressed()

        if (!coursesStack) {
            coursesStack = true
        }
    }

    class ViewPagerAdapter(manager: FragmentManager?) : FragmentPagerAdapter(manager!!) {
        /**
         * Weak references to the live pages by position, filled in instantiateItem and dropped in
         * destroyItem.
         */
        private val instantiatedFragments = SparseArray<WeakReference<Fragment>>()
        private val mFragmentList = mutableListOf<Fragment>()
        /**
         * Indexed in parallel with mFragmentList; getPageTitle returns the tag constant given to
         * addFragment.
         */
        private val mFragmentTitleList = mutableListOf<String>()

        override fun getItem(position: Int): Fragment {
            // Returns the same instance on every call, which the tab handlers rely on to reach the
            // courses page; instantiateItem puts a page restored after recreation in its place.
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            mFragmentList[position] = fragment
            instantiatedFragments.put(position, WeakReference<Fragment>(fragment))
            return fragment
        }

        override fun getItemPosition(`object`: Any): Int {
            return super.getItemPosition(`object`)
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            instantiatedFragments.remove(position)
            super.destroyItem(container, position, `object`)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    override fun onNewVersion() {
        // Launching on the Main dispatcher lets this be called from any thread.
        coroutines.launch {
            obj.showBottomSheetDialog(this@MainActivity)
        }
    }
}
