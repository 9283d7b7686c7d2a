package br.com.elbefen.aurora

import android.graphics.Rect
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.View

// Agenda o próximo quadro; fora da tela o intervalo cai para 250 ms.
fun View.nextFrame(ms: Long) {
    // A hidden view, or one fully clipped off screen, keeps redrawing, but only every 250 ms.
    postInvalidateDelayed(if (isShown && getGlobalVisibleRect(onScreenRect)) ms else 250L)
}

/**
 * Output buffer for getGlobalVisibleRect; its contents are never read.
 */
private val onScreenRect = Rect()

// Segundos do relógio, 0–3600.
internal fun clockSeconds(): Float = (SystemClock.uptimeMillis() % DateUtils.HOUR_IN_MILLIS) / 1000f

// Anima um progresso 0f→1f: começa após `delay` ms, dura `duration` ms e chama `done` no fim.
fun View.tween(delay: Long, duration: Long, step: (Float) -> Unit, done: () -> Unit = {}) {
    val t0 = SystemClock.uptimeMillis() + delay
    step(0f)
    postOnAnimation(object : Runnable {
        override fun run() {
            // Before t0 this clamps to 0. With delay 100 and duration 400, progress is 0.5 after
            // 300 ms.
            val progress = ((SystemClock.uptimeMillis() - t0).toFloat() / duration).coerceIn(0f, 1f)
            step(progress)
            if (progress < 1f) postOnAnimation(this) else done()
        }
    })
}
