/*
 * Maps D-pad keys to mMove deltas, and any key other than up, down or left moves by (0, 1).
 */
package br.com.elbefen.aurora

import android.view.KeyEvent
import android.view.View

internal val NativeSettings.pinModalKeyHandler: (View, Int) -> Unit
    get() = { v, k ->
        when (k) {
            KeyEvent.KEYCODE_DPAD_UP -> mMove(v, -1, 0)
            KeyEvent.KEYCODE_DPAD_DOWN -> mMove(v, 1, 0)
            KeyEvent.KEYCODE_DPAD_LEFT -> mMove(v, 0, -1)
            else -> mMove(v, 0, 1)
        }
    }
