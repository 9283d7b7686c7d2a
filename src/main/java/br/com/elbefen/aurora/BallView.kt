/*
 * Draws a stylised football sized from the view's width: a radial-gradient disc, a dark central
 * pentagon, five dark pentagons centred on the rim and a translucent white highlight oval.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/** A bola de futebol estilizada (polígonos escuros sobre gradiente radial). */
internal class BallView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // Centre and radius all come from width alone, so the drawing fits a square view; e.g.
        // width 200 gives r 100, a disc of radius 92 and a central pentagon of radius 34.
        val w = width.toFloat(); val cx = w / 2f; val cy = w / 2f; val r = w / 2f
        // The gradient centre sits up and left of the disc centre, lighting the upper-left face.
        paint.shader = RadialGradient(r * 0.72f, r * 0.6f, r * 1.56f,
            intArrayOf(Color.WHITE, Color.parseColor("#E6EAF6"), Color.parseColor("#8F98BC")),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r * 0.92f, paint); paint.shader = null
        paint.color = Color.parseColor("#141B3D")
        val p = Path()
        // Draws a regular pentagon around (px, py) with circumradius rr; rot sets the first vertex
        // angle in degrees, with −90 pointing straight up.
        fun poly(px: Float, py: Float, rr: Float, rot: Float) {
            p.reset()
            for (i in 0..4) {
                val a = Math.toRadians(rot + i * 72.0)
                val x = px + cos(a).toFloat() * rr; val y = py + sin(a).toFloat() * rr
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            p.close(); c.drawPath(p, paint)
        }
        poly(cx, cy, r * 0.34f, -90f)
        for (i in 0..4) {
            val a = Math.toRadians(-90.0 + i * 72.0)
            // Outer pentagons sit on the disc edge at angle −90+72i, turned 180° relative to that
            // direction so one vertex points back toward the centre.
            poly(cx + cos(a).toFloat() * r * 0.92f, cy + sin(a).toFloat() * r * 0.92f, r * 0.26f, -90f + i * 72f + 180f)
        }
        paint.color = Color.argb(150, 0xFF, 0xFF, 0xFF)
        c.drawOval(r * 0.45f, r * 0.34f, r * 0.85f, r * 0.55f, paint)
    }
}
