/*
 * Draws a rounded glass button in three passes with one reused Paint: a dark vertical fill, a thin
 * highlight line near the top, then the outline. The focused flag is fixed at construction and
 * selects a darker fill, a brighter highlight and a lilac-to-accent border instead of the faint
 * white one, so a different state needs a new instance.
 */
package br.com.elbefen.aurora

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Botão de vidro: fundo ESCURO, o brilho vem da BORDA.
 *  Inativo = borda branca difusa + reflexo no topo; ativo = borda lilac->accent. */
class GlassButtonDrawable(
    private val radius: Float,
    private val stroke: Float,
    private val focused: Boolean,
    private val lilac: Int,
    private val accent: Int
) : Drawable() {

    /**
     * All three passes share this paint, so each pass sets its own style, width and shader before
     * it draws.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun draw(c: Canvas) {
        val b = bounds
        // Insetting by half the stroke keeps the outline inside the bounds: with stroke 2 and
        // bounds 0..100 the rect is 1..99.
        val inset = stroke / 2f
        rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset)

        // Fundo escuro
        paint.style = Paint.Style.FILL
        // Gradients are rebuilt from the current rect on every draw, so they follow changes to the
        // bounds.
        paint.shader = LinearGradient(
            0f, rect.top, 0f, rect.bottom,
            if (focused) intArrayOf(Color.argb(190, 8, 10, 20), Color.argb(160, 0, 0, 0))
            else intArrayOf(Color.argb(150, 0, 0, 0), Color.argb(120, 0, 0, 0)),
            null, Shader.TileMode.CLAMP
        )
        c.drawRoundRect(rect, radius, radius, paint)
        // Reflexo no topo
        paint.shader = LinearGradient(
            rect.left, 0f, rect.right, 0f,
            intArrayOf(Color.TRANSPARENT, Color.argb(if (focused) 70 else 40, 255, 255, 255), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP
        )
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f
        // The highlight stops one radius short of each end to stay off the rounded corners, and
        // its gradient fades to transparent at both ends.
        c.drawLine(rect.left + radius, rect.top + 2f, rect.right - radius, rect.top + 2f, paint)

        // Borda: ativo = gradiente do acento, inativo = branco difuso
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.shader = if (focused) LinearGradient(
            rect.left, rect.top, rect.right, rect.bottom,
            lilac, accent, Shader.TileMode.CLAMP
        ) else LinearGradient(
            rect.left, rect.top, rect.right, rect.bottom,
            intArrayOf(Color.argb(90, 255, 255, 255), Color.argb(26, 255, 255, 255), Color.argb(56, 255, 255, 255)),
            null, Shader.TileMode.CLAMP
        )
        // The border is drawn last, so it lies over the fill and the highlight.
        c.drawRoundRect(rect, radius, radius, paint)
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) {}
    /**
     * This reports translucent because the fills are only partly opaque.
     */
    @Suppress("OVERRIDE_DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
