/*
 * Shows one of three onboarding texts chosen by an index. newInstance stores the index in the
 * arguments bundle under the INDEX key, and onViewCreated reads it back into ind and sets the
 * matching string on tvSplashText.
 */
package com.symebex.bilimland.ui.fragment.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.fragment.base.BaseFragment
import com.symebex.bilimland.utils.enums.IntentExtraKey

class SplashFragment() : BaseFragment() {

    private var ind = 0;

    companion object {
        /**
         * Create pages with this factory; a fragment built with the bare constructor has no
         * arguments and throws in onViewCreated.
         */
        fun newInstance(index: Int): SplashFragment {
            val args = Bundle()
            args.putInt(IntentExtraKey.INDEX.getConstantKey(), index)
            val fragment = SplashFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the bundle exists but lacks the key, getInt returns 0, so the first text is shown.
        ind = (arguments ?: throw NullPointerException()).getInt(IntentExtraKey.INDEX.getConstantKey())

        // Indexes outside 0 to 2 set nothing, leaving whatever text the layout provides.
        when (ind){
            0 -> requireView().findViewById<TextView>(R.id.tvSplashText).text = resources.getString(R.string.splash_text_1)
            1 -> requireView().findViewById<TextView>(R.id.tvSplashText).text = resources.getString(R.string.splash_text_2)
            2 -> requireView().findViewById<TextView>(R.id.tvSplashText).text = resources.getString(R.string.splash_text_3)
        }
    }
}
