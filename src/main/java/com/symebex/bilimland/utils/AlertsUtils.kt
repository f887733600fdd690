/*
 * Shows a bottom sheet asking the user to update the app, which a touch outside does not close.
 * The layout is set first, then its views are looked up and filled with strings from the given
 * Resources. Update opens the store page for the package id, and remind-me-later dismisses the
 * sheet.
 */
package com.symebex.bilimland.utils

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.symebex.bilimland.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class AlertsUtils {

    private val APP_PACKAGE_NAME = "com.symebex.bilimland"

    fun showBottomSheetDialog(activity: Activity, res: Resources) {
        val bottomSheetDialog = BottomSheetDialog(activity, R.style.BottomSheetDialog)

        bottomSheetDialog.setContentView(R.layout.modal_window_app_check_version)
        bottomSheetDialog.setCanceledOnTouchOutside(false)

        // These lookups only work after setContentView. A missing id yields null, and the safe
        // calls below then skip that view.
        val tvTitle: TextView? = bottomSheetDialog.findViewById(R.id.tvTitle)
        val tvDescription: TextView? = bottomSheetDialog.findViewById(R.id.tvDescription)
        val btnRemindMeLater: Button? = bottomSheetDialog.findViewById(R.id.btnRemindMeLater)
        val btnUpdate: Button? = bottomSheetDialog.findViewById(R.id.btnUpdate)

        tvTitle?.text = res.getString(R.string.update_required)
        tvDescription?.text = res.getString(R.string.update_description)
        btnUpdate?.text = res.getString(R.string.update)
        btnRemindMeLater?.text = res.getString(R.string.remind_me_later)

        btnUpdate?.setOnClickListener {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_PACKAGE_NAME")))
        }

        btnRemindMeLater?.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }
}
