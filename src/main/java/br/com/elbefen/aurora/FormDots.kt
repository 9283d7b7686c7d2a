/*
 * Draws one circle for each character of form, centred as a single row, with W in green, L in red
 * and every other character in gray.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class FormDots(context: Context, private val tv: NativeTv) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    var form = ""

    override fun onDraw(c: Canvas) {
        val r = tv.px(10)
        val gap = tv.px(9)
        // The row is n diameters plus n−1 gaps wide, and the coerce keeps an empty form at a width
        // of zero instead of minus one gap.
        val total = form.length * (r * 2) + (form.length - 1).coerceAtLeast(0) * gap
        var x = (width - total) / 2f + r
        for (ch in form) {
            p.color = when (ch) {
                'W' -> StandingsUi.GREEN
                'L' -> StandingsUi.RED
                else -> StandingsUi.GRAY
            }
            c.drawCircle(x, height / 2f, r.toFloat(), p)
            x += r * 2 + gap
        }
    }
}
