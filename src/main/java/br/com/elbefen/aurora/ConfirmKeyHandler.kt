/*
 * Installs a key listener on the target text view so that D-pad left and right move focus to the
 * optional neighbours, while up and down are swallowed.
 */
package br.com.elbefen.aurora

import android.view.KeyEvent

internal object ConfirmKeyHandler : (android.widget.TextView, android.widget.TextView?, android.widget.TextView?) -> Unit {
    override fun invoke(target: android.widget.TextView, start: android.widget.TextView?, end: android.widget.TextView?) {
        target.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Up and down are consumed without action, so focus cannot leave vertically.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {}
                KeyEvent.KEYCODE_DPAD_LEFT -> start?.requestFocus()
                KeyEvent.KEYCODE_DPAD_RIGHT -> end?.requestFocus()
                else -> return@setOnKeyListener false
            }
            true
        }
    }
}
