package com.symebex.bilimland.ui.fragment.base

import android.widget.EditText
import com.symebex.bilimland.R
import com.symebex.bilimland.utils.Validator

/**
 * Puts an error on every empty field, and on email when it is filled but not a valid address;
 * true when no field got one.
 */
fun BaseFragment.checkFields(vararg fields: EditText, email: EditText? = null): Boolean {
    var valid = true
    for (field in fields) {
        val text = field.text.toString()
        if (text.isEmpty()) {
            field.error = getStr(R.string.field_required)
            valid = false
        } else if (field == email && !Validator().isEmailValid(text)) {
            field.error = getStr(R.string.invalid_email)
            valid = false
        }
    }
    return valid
}
