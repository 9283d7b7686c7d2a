/*
 * Attaches a key listener to the target that sends D-pad left focus to start and right to end when
 * present, and consumes up and down presses.
 */
package br.com.elbefen.aurora

import android.view.KeyEvent

internal object ResumeKeyHandler : (android.widget.TextView, android.widget.TextView?, android.widget.TextView?) -> Unit {
    override fun invoke(target: android.widget.TextView, start: android.widget.TextView?, end: android.widget.TextView?) {
        target.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Vertical presses return true with no action, blocking vertical focus moves.
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {}
                KeyEvent.KEYCODE_DPAD_LEFT -> start?.requestFocus()
                KeyEvent.KEYCODE_DPAD_RIGHT -> end?.requestFocus()
                else -> return@setOnKeyListener false
            }
            true
        }
    }
}
