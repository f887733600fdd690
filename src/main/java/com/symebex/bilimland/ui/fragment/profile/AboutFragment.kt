/*
 * Shows a static about screen inflated from a layout. Once the view exists, it binds the inherited
 * toolbar, calls setArrowButtonColor and wires the navigation icon to the activity's back
 * handling.
 */
package com.symebex.bilimland.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.fragment.base.BaseFragment

class AboutFragment : BaseFragment() {

    private val THIS_CLASS = "AboutFragment."

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setInitState()
    }

    private fun setInitState() {
        // The toolbar is looked up in onViewCreated rather than onCreateView because requireView
        // throws until the view has been returned.
        toolbar = requireView().findViewById(R.id.toolbarAbout)
        setArrowButtonColor()
        initClickListeners()
    }

    private fun initClickListeners() {
        toolbar.setNavigationOnClickListener {
            // The toolbar stays disabled while onBackPressed runs and is then re-enabled; with no
            // attached activity a NullPointerException is thrown instead.
            toolbar.isEnabled = false
            activity?.onBackPressed() ?: throw NullPointerException()
            toolbar.isEnabled = true
        }
    }

}
