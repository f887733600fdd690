/*
 * Hosts the login flow in the single container clMainFrame. A fresh start shows sign-in.
 * setFragment layers sign-up or password recovery on top with a back-stack entry. Back pops those
 * layers before letting the activity close.
 */
package com.symebex.bilimland.ui.activity

import android.os.Bundle

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.symebex.bilimland.R
import com.symebex.bilimland.ui.fragment.login.ForgetPasswordFragment
import com.symebex.bilimland.ui.fragment.login.SignInFragment
import com.symebex.bilimland.ui.fragment.login.SignUpFragment

class LoginActivity : BaseActivity() {
    private val manager = supportFragmentManager

    /**
     * Holds the latest transaction; each use starts a new one, since a committed transaction
     * cannot be committed again.
     */
    private lateinit var ft: FragmentTransaction

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        ft = manager.beginTransaction()

        // A recreated screen keeps the sign-in fragment and back stack it restored.
        if (savedInstanceState == null) {
            // Empties any existing back stack so sign-in is the bottom layer.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            ft.add(R.id.clMainFrame, SignInFragment(), "SIGN_IN_FRAGMENT").commit()
        }
    }

    // 1 opens sign up, 2 opens password recovery
    fun setFragment(type: Int) {
        when (type) {
            1 -> {
                ft = manager.beginTransaction()

                // add keeps sign-in underneath, so popping this entry shows it again; a type other
                // than 1 or 2 does nothing.
                ft.add(R.id.clMainFrame, SignUpFragment(), "SIGN_UP_FRAGMENT")
                    .addToBackStack("SIGN_IN_FRAGMENT").commit()
            }

            2 -> {
                ft = manager.beginTransaction()

                ft.add(R.id.clMainFrame, ForgetPasswordFragment(), "FORGET_FRAGMENT")
                    .addToBackStack("SIGN_IN_FRAGMENT").commit()
            }
        }
    }

    override fun onBackPressed() {
        // With entries, Back removes one overlay; with none, the default handling closes the
        // activity.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()

            (supportFragmentManager.findFragmentById(R.id.clMainFrame))?.let {
                if (it is ForgetPasswordFragment) {
                    supportFragmentManager.beginTransaction().remove(it)
                }
            }
        } else {
            super.onBackPressed()
        }
    }
}
