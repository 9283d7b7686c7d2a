/*
 * Draws small match-event icons centered on (cx, cy) at size s, chosen by a kind string. A kind
 * can be one rounded card, two overlapping cards, or a two-arrow mark built from vector paths.
 * Every shape uses one shared Paint, so each branch sets style and color first, and an unknown
 * kind draws nothing.
 */
package br.com.elbefen.aurora

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.core.graphics.PathParser

/** Cartões e a substituição separados por kind: yellow/red = retângulo, yellowRed = dois
 *  retângulos, sub = as duas setas verde/vermelha. */
internal object Glyphs {

    fun draw(c: Canvas, kind: String, cx: Float, cy: Float, s: Float) {
        when (kind) {
            "yellow" -> card(c, cx, cy, s, Color.parseColor("#FACC15"))
            "red" -> card(c, cx, cy, s, Color.parseColor("#EF4444"))
            "yellowRed" -> {
                // The offset is smaller than the card half-width of 0.62 s, so the cards overlap:
                // with s = 10 the centers are 7 apart, each card is 12.4 wide, and the red card
                // covers part of the yellow.
                val off = s * 0.35f
                card(c, cx - off, cy, s, Color.parseColor("#FACC15"))
                card(c, cx + off, cy, s, Color.parseColor("#EF4444"))
            }
            "sub" -> {
                // Os caminhos estão num quadro de 20x20, escalado para 2.6 * s.
                val u = s * 1.3f
                // Save and restore keep the translate and scale off the caller's canvas.
                c.save()
                c.translate(cx - u, cy - u)
                // This maps the 20-unit path box onto a 2.6 s square centered on (cx, cy), so s =
                // 10 gives u = 13 and a scale of 1.3.
                c.scale(u * 2f / 20f, u * 2f / 20f)
                sharedPaint.style = Paint.Style.FILL
                sharedPaint.color = Color.parseColor("#DC0000")
                c.drawPath(subRed, sharedPaint)
                sharedPaint.color = Color.parseColor("#14DC4B")
                c.drawPath(subGreen, sharedPaint)
                c.restore()
            }
        }
    }

    private val sharedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun card(c: Canvas, cx: Float, cy: Float, s: Float, color: Int) {
        sharedPaint.style = Paint.Style.FILL
        sharedPaint.color = color
        // Each card is 1.24 s wide and 2 s tall, with corners of 0.18 s.
        val w = s * 0.62f
        val rect = RectF(cx - w, cy - s, cx + w, cy + s)
        val r = s * 0.18f
        c.drawRoundRect(rect, r, r, sharedPaint)
    }

    /**
     * The path is parsed once, on first use, and filled even-odd.
     */
    private val subRed by lazy {
        val p = PathParser.createPathFromPathData("m18.74 4.21-1.31 3.16a7.84 7.84 0 0 0-14.81-.18l1.28.46a6.47 6.47 0 0 1 12.28.3l-3.24-1.33-.52 1.26 5.36 2.22L20 4.74l-1.26-.53Z")
        p.fillType = Path.FillType.EVEN_ODD
        p
    }
    private val subGreen by lazy {
        val p = PathParser.createPathFromPathData("M10 16.3a6.47 6.47 0 0 1-6.18-4.58l3.24 1.34.53-1.26-5.37-2.22-.32.77-.2.49-1.7 4.1 1.26.52 1.31-3.15a7.84 7.84 0 0 0 14.81.17l-1.28-.46a6.49 6.49 0 0 1-6.1 4.29Z")
        p.fillType = Path.FillType.EVEN_ODD
        p
    }
    private val dark = Color.parseColor("#1F2937")
}
