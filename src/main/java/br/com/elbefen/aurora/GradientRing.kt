/*
 * Draws a rounded-rectangle outline whose stroke shades from startColor on the left to endColor on
 * the right. The gradient shader is rebuilt each time the bounds change, and draw insets the
 * rectangle by half the stroke so the line stays inside the bounds. Alpha and the color filter go
 * straight to the shared paint.
 */
package br.com.elbefen.aurora

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Contorno arredondado com traço em gradiente horizontal. */
class GradientRing(
    private val strokePx: Float,
    private val radiusPx: Float,
    private val startColor: Int,
    private val endColor: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { style = Paint.Style.STROKE; strokeWidth = strokePx }
    private val rect = RectF()

    override fun onBoundsChange(bounds: Rect) {
        // The y coordinates are both 0, so colour varies only horizontally; CLAMP keeps the end
        // colours beyond the bounds.
        paint.shader = LinearGradient(
            bounds.left.toFloat(), 0f, bounds.right.toFloat(), 0f,
            startColor, endColor, Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        // With strokePx 4 and bounds 0..100, the rectangle is 2..98, so the stroke covers 0..100
        // without clipping.
        val pad = strokePx / 2f
        rect.set(bounds.left + pad, bounds.top + pad, bounds.right - pad, bounds.bottom - pad)
        canvas.drawRoundRect(rect, radiusPx, radiusPx, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Required by Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
