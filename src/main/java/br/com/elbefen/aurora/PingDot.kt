package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/** Ponto de ping: círculo cheio com um anel que pulsa, na cor definida em [color]. */
internal class PingDot(context: Context, val dotRadius: Float) : View(context) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    var color: Int = Color.parseColor("#22C7E8"); set(v) { field = v; invalidate() }
    var ping: Boolean = false; set(v) { field = v; invalidate() }
    override fun onDraw(cv: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        if (ping) {
            // The cycle is 2000 ms and p reaches 1 at 1600 ms. At 800 ms p is 0.5, e is 0.75,
            // alpha is 35 and the ring radius is 2.95 × dotRadius.
            val p = (SystemClock.uptimeMillis() % 2000) / 2000f / 0.8f
            val pp = 1f - p.coerceIn(0f, 1f)
            val e = 1f - pp * pp
            val a = (140 * (1f - e)).toInt()
            fill.color = Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
            cv.drawCircle(cx, cy, dotRadius + e * dotRadius * 2.6f, fill)
            // agenda o próximo quadro da animação em 40 ms
            nextFrame(40L)
        }
        // The solid dot is drawn after the ring so it stays on top.
        fill.color = color
        cv.drawCircle(cx, cy, dotRadius, fill)
    }
}
