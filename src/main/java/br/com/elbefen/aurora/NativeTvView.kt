/*
 * Intercepts remote key presses before child views see them. Each key-down first marks activity on
 * NativeTv. Then, in order, it keeps keys inside an open password prompt or voice layer, sends
 * arrows to a list when nothing has focus, turns digits into channel entry, and maps search,
 * channel, skip and menu keys to NativeTv actions. Key-up and other actions go straight to the
 * default FrameLayout dispatch. The shared NativeTv flags (built, expanded, gameMode, ovOpen,
 * replay, locked) are read on every press, so their values at that moment choose the branch.
 */
package br.com.elbefen.aurora

import android.app.Activity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.FrameLayout

/** Receives remote keys; navigation keys route to the visible list. */
internal class NativeTvView(private val nativeTv: NativeTv, activity: Activity) : FrameLayout(activity) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Every key-down sets moved and calls touchIdle before any routing, so keys consumed
            // further down still count as activity.
            nativeTv.moved = true
            nativeTv.touchIdle()
            val isArrow = event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            // While the password prompt or the voice layer is open, keys stay in it: an arrow that it does not take
            // moves no focus out of it.
            if (nativeTv.gate.isOpen || nativeTv.voice.isOpen) return super.dispatchKeyEvent(event) || isArrow
            // With no focused child, an arrow would reach nothing, so it restores a selection
            // instead. For example, vl.sel -1 with activeIndex 4 selects row 4, and if both are
            // negative row 0 is selected.
            if (isArrow && nativeTv.built && findFocus() == null) {
                val list: NativeTv.VList
                val index: Int
                when {
                    nativeTv.ovOpen -> {
                        list = nativeTv.ovVl
                        index = nativeTv.ovVl.sel.coerceAtLeast(0)
                    }
                    nativeTv.expanded -> {
                        nativeTv.slot.requestFocus()
                        return true
                    }
                    nativeTv.gameMode || nativeTv.section == "games" -> {
                        nativeTv.games.refocus()
                        return true
                    }
                    else -> {
                        list = nativeTv.vl
                        index = if (nativeTv.vl.sel >= 0) nativeTv.vl.sel else nativeTv.activeIndex.coerceAtLeast(0)
                    }
                }
                list.select(index)
                return true
            }
            val digitKey = when (event.keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> event.keyCode - KeyEvent.KEYCODE_0
                in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> event.keyCode - KeyEvent.KEYCODE_NUMPAD_0
                else -> -1
            }
            // Digits go to typeDigit only outside game mode (or in game mode when expanded), and
            // not while an EditText or a view tagged tag_pin has focus, when locked, or during
            // replay.
            if (digitKey >= 0 && nativeTv.built && (!nativeTv.gameMode || nativeTv.expanded) &&
                findFocus() !is EditText && findFocus()?.getTag(R.id.tag_pin) == null &&
                !nativeTv.locked && nativeTv.replay == null
            ) {
                nativeTv.typeDigit(digitKey)
                return true
            }
            return when (event.keyCode) {
                KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOICE_ASSIST,
                KeyEvent.KEYCODE_ASSIST,
                -> {
                    // Checking repeatCount 0 means a held key starts the voice action only once.
                    if (nativeTv.built && event.repeatCount == 0) { nativeTv.voiceFromRemote(); true } else super.dispatchKeyEvent(event)
                }
                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
                -> {
                    // During replay the key is consumed with no zap. Otherwise zap steps channels
                    // in the normal view, and zapCategory is used when expanded or in game mode.
                    if (nativeTv.replay != null) true
                    else {
                        if (!nativeTv.expanded && !nativeTv.gameMode) nativeTv.zap(1) else nativeTv.zapCategory(1)
                        true
                    }
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
                -> {
                    if (nativeTv.replay != null) true
                    else {
                        if (!nativeTv.expanded && !nativeTv.gameMode) nativeTv.zap(-1) else nativeTv.zapCategory(-1)
                        true
                    }
                }
                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_INFO,
                -> { if (nativeTv.expanded && !nativeTv.ovOpen) { nativeTv.showBanner(); true } else super.dispatchKeyEvent(event) }
                else -> super.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
