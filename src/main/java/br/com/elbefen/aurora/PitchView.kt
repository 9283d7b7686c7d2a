/*
 * Draws a pitch on a rounded dark panel, with every distance scaled by s or taken from the view
 * size. The markings sit inside a padding of 22*s. The boxes, spots and arcs on the right mirror
 * the left ones, and emptyText, when set, is drawn centred on the pitch.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/** Campo de futebol desenhado (linhas + meias-luas). */
internal class PitchView(c: Context, private val s: Float) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var emptyText: String = ""  // texto exibido no centro do campo quando não vazio
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.parseColor("#8F99AB") }
    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        paint.style = Paint.Style.FILL; paint.color = Color.parseColor("#0E1521")
        cv.drawRoundRect(0f, 0f, w, h, 16 * s, 16 * s, paint)
        // For w=500 and s=1: pad is 22, fw is 456 and cx is 250.
        val pad = 22 * s; val fw = w - 2 * pad; val fh = h - 2 * pad
        val cx = pad + fw / 2f; val cy = pad + fh / 2f
        line.strokeWidth = 3 * s
        cv.drawRect(pad, pad, pad + fw, pad + fh, line)                 // contorno
        cv.drawLine(cx, pad, cx, pad + fh, line)                        // meio
        // A fraction of the field width, so the circle scales with the view: fw 456 gives r of
        // about 39.7.
        val r = fw * (9.15f / 105f)
        cv.drawCircle(cx, cy, r, line)                                  // círculo central
        // paint stays in the line colour with FILL, and the penalty spots below reuse it.
        paint.color = line.color; cv.drawCircle(cx, cy, 4 * s, paint)   // ponto central
        // áreas penais
        val pw = fw * (16.5f / 105f); val ph = fh * (40.32f / 68f)
        val py = cy - ph / 2f
        cv.drawRect(pad, py, pad + pw, py + ph, line)
        val sw = fw * (5.5f / 105f); val sh = fh * (18.32f / 68f); val sy = cy - sh / 2f
        cv.drawRect(pad, sy, pad + sw, sy + sh, line)
        cv.drawRect(pad + fw - pw, py, pad + fw, py + ph, line)
        cv.drawRect(pad + fw - sw, sy, pad + fw, sy + sh, line)
        // pontos de pênalti
        val pd = fw * (11f / 105f)
        cv.drawCircle(pad + pd, cy, 3 * s, paint); cv.drawCircle(pad + fw - pd, cy, 3 * s, paint)
        // meias-luas
        val penR = fw * (9.15f / 105f)
        // Canvas angles run clockwise from the positive x axis. The left arc spans -53° to 53° and
        // faces the centre, while the right arc spans 127° to 233°. Both are centred on their
        // penalty spot and have the centre circle's radius.
        cv.drawArc(RectF(pad + pd - penR, cy - penR, pad + pd + penR, cy + penR), -53f, 106f, false, line)
        cv.drawArc(RectF(pad + fw - pd - penR, cy - penR, pad + fw - pd + penR, cy + penR), 127f, 106f, false, line)
        // texto central
        if (emptyText.isNotEmpty()) {
            val tp = Paint(Paint.ANTI_ALIAS_FLAG); tp.color = Color.parseColor("#C9D0E2")
            tp.textAlign = Paint.Align.CENTER; tp.textSize = 34 * s; tp.typeface = Typeface.DEFAULT_BOLD
            // The 12*s is added because drawText positions text by its baseline, not its middle.
            cv.drawText(emptyText, cx, cy + 12 * s, tp)
        }
    }
}
