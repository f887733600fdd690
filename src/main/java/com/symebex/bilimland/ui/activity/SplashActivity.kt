/*
 * Runs a three-page intro carousel and then leaves for the login or load screen. The pager gets
 * its pages from ViewPageAdapter, and a page-change listener keeps the rest of the screen in step
 * with the current page. On each page change it cross-fades three stacked images, sets which swipe
 * directions are allowed, and restyles the skip button. Tapping the button stores the FIRST flag
 * as false in Paper and opens LoginActivity. Back opens LoadActivity instead.
 */
package com.symebex.bilimland.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.fragment.splash.SplashFragment
import com.symebex.bilimland.utils.enums.PaperKey
import com.symebex.bilimland.utils.view.CustomViewPager
import io.paperdb.Paper
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setUpViewPager()
    }

    private fun setUpViewPager() {
        // The adapter must be set before the indicator is bound to the pager further down.
        viewPager.adapter = ViewPageAdapter.newInstance(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // ViewPager calls this only on a change of page, so the branch for 0 runs when the
            // user comes back from page 1. Each branch sets all three image alphas, so only the
            // image for the selected position ends at alpha 1.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        ivSplash1.animate().alpha(1f).duration = 400
                        ivSplash2.animate().alpha(0f).duration = 400
                        ivSplash3.animate().alpha(0f).duration = 400
                        // The first and last pages each allow one swipe direction, and the middle
                        // page allows all.
                        viewPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.right)
                        tvSkipText.text = resources.getString(R.string.skip)
                        tvSkipText.setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.white))
                        tvSkipText.setBackgroundColor(ContextCompat.getColor(this@SplashActivity, R.color.splash_green))
                    }
                    1 -> {
                        ivSplash1.animate().alpha(0f).duration = 400
                        ivSplash2.animate().alpha(1f).duration = 400
                        ivSplash3.animate().alpha(0f).duration = 400
                        viewPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.all)
                        tvSkipText.text = resources.getString(R.string.skip)
                        tvSkipText.setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.white))
                        tvSkipText.setBackgroundColor(ContextCompat.getColor(this@SplashActivity, R.color.splash_green))
                    }
                    2 -> {
                        ivSplash1.animate().alpha(0f).duration = 400
                        ivSplash2.animate().alpha(0f).duration = 400
                        ivSplash3.animate().alpha(1f).duration = 400
                        viewPager.setAllowedSwipeDirection(CustomViewPager.SwipeDirection.left)
                        // On the last page the same button changes from skip to start, with the
                        // colours inverted and a drawable background in place of the plain colour.
                        tvSkipText.text = resources.getString(R.string.start)
                        tvSkipText.setTextColor(ContextCompat.getColor(this@SplashActivity, R.color.splash_green))
                        tvSkipText.setBackgroundResource(R.drawable.rounded_white_box)
                    }
                }
            }
        })

        pageIndicatorView.setViewPager(viewPager)

        // Skipping and starting run the same handler, so ending the intro on any page marks it as
        // seen.
        tvSkipText.setOnClickListener {
            tvSkipText.isEnabled = false
            // This write happens before the login screen opens, so later reads of FIRST find
            // false.
            Paper.book().write(PaperKey.FIRST.constantKey, false)

            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            tvSkipText.isEnabled = true
            finish()
        }
    }

    // Back leaves the intro for LoadActivity instead of simply closing it, and finishes this
    // activity so the intro is not left on the stack.
    override fun onBackPressed() {
        startActivity(Intent(this, LoadActivity::class.java))
        finish()
    }

    class ViewPageAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        companion object {
            fun newInstance(fragmentManager: FragmentManager) = ViewPageAdapter(fragmentManager)
        }

        /**
         * Each position gets a new SplashFragment built from its index. FragmentPagerAdapter calls
         * this only when it has no fragment for that position.
         */
        override fun getItem(position: Int) = SplashFragment.newInstance(position)

        override fun getPageTitle(position: Int) = "Page$position"

        /**
         * The three pages match the positions 0 to 2 handled in onPageSelected.
         */
        override fun getCount() = 3
    }
}
