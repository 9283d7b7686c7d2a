/*
 * Builds a TextWatcher that leaves the before-change and in-change hooks empty and calls onChange
 * once after each edit settles.
 */
package br.com.elbefen.aurora

import android.text.Editable
import android.text.TextWatcher

internal fun editFieldTextWatcher(onChange: () -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            onChange()
        }
    }
