/*
 * Fades a view's alpha from 0 to 1 with smoothstep easing, reposting itself each animation frame
 * until done.
 */
package br.com.elbefen.aurora

import android.os.SystemClock
import android.view.View

class FadeInStep(
    private val startMs: Long,
    private val durationMs: Long,
    private val target: View,
) : Runnable {
    override fun run() {
        // Example: start 1000, duration 200, now 1100 gives t 0.5, eased 0.5.
        val t = (SystemClock.uptimeMillis() - startMs).toFloat() / durationMs
        val clamped = t.coerceIn(0f, 1f)
        // smoothstep easing
        val eased = clamped * clamped * (3f - 2f * clamped)
        target.alpha = eased
        if (clamped < 1f) target.postOnAnimation(this)
    }
}
