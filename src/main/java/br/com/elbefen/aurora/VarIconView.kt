/*
 * Draws a stroked VAR icon on a 24-unit grid: onDraw scales the canvas so every coordinate below
 * is in grid units, then strokes a rounded screen, a stand and a return arc with an arrowhead, all
 * in the color given to the constructor.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Desenha o ícone de VAR (traço, outline): tela, suporte e um arco de retorno com seta.
 */
internal class VarIconView(context: Context, private val color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(c: Canvas) {
        // Uniform scale from width alone: width 48 px gives s = 2, so the 1.7 stroke becomes 3.4
        // px; a view shorter than it is wide can cut off the stand.
        val s = width / 24f
        c.scale(s, s)
        paint.color = color
        paint.strokeWidth = 1.7f
        // tela
        c.drawRoundRect(RectF(2.5f, 3.5f, 21.5f, 16.5f), 2.5f, 2.5f, paint)
        // suporte
        val support = Path().apply {
            moveTo(9f, 20.5f); lineTo(15f, 20.5f); moveTo(12f, 16.5f); lineTo(12f, 20.5f)
        }
        c.drawPath(support, paint)
        // arco de retorno + seta
        val returnArrow = Path().apply {
            moveTo(9.2f, 8.2f)
            // The circle is centred at (12, 10) with radius 3.6; starting at 215° and sweeping
            // 300° leaves a 60° gap, and forceMoveTo false links the arc to the moveTo point.
            arcTo(RectF(8.4f, 6.4f, 15.6f, 13.6f), 215f, 300f, false)
            // The arrowhead starts with moveTo, so it is not joined to the end of the arc.
            moveTo(8.6f, 5.9f); lineTo(8.6f, 8.4f); lineTo(11.1f, 8.4f)
        }
        c.drawPath(returnArrow, paint)
    }
}
