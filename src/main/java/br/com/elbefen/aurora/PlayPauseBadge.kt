/*
 * Runs a time-driven animation as a small state machine. showPaused and showResumed set the mode,
 * restart the clock from uptimeMillis, make the view visible and request a frame. Each onDraw then
 * derives alpha, scale and the mix of the two glyphs from the elapsed time and requests the next
 * frame until the sequence ends. The RESUMED sequence ends by hiding the view. hideNow sets NONE,
 * so any frame still pending draws nothing.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

/**
 * Glifo minimal de play/pause que aparece no centro da tela, desenhado com Paint.
 *
 * Não sabe nada sobre vídeo, tela, socket nem protocolo. Só reage a transições
 * [showPaused]/[showResumed]/[hideNow] e se redesenha sozinha (postInvalidateOnAnimation).
 */
class PlayPauseBadge(
    context: Context,
    private val gradientFrom: Int,
    private val gradientTo: Int
) : View(context) {

    private enum class Mode { NONE, PAUSED, RESUMED }

    // O anel recebe um gradiente em onSizeChanged.
    private var fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // onDraw overwrites the alpha on every frame.
        color = android.graphics.Color.parseColor("#B3101420")
    }
    private var ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }
    private var glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private var path = Path()
    private var bar = RectF()

    private var mode = Mode.NONE
    private var startTime = 0L

    /**
     * A second call restarts the sequence from zero.
     */
    fun showPaused() {
        mode = Mode.PAUSED
        startTime = SystemClock.uptimeMillis()
        setVisibility(VISIBLE)
        postInvalidateOnAnimation()
    }

    fun showResumed() {
        mode = Mode.RESUMED
        startTime = SystemClock.uptimeMillis()
        setVisibility(VISIBLE)
        postInvalidateOnAnimation()
    }

    fun hideNow() {
        mode = Mode.NONE
        setVisibility(GONE)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        ring.shader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            gradientFrom, gradientTo, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (mode == Mode.NONE) return

        val elapsed = (SystemClock.uptimeMillis() - startTime).toFloat()
        val alpha: Float
        val scale: Float
        val pauseGlyphAlpha: Float
        val playGlyphAlpha: Float
        var keepAnimating = true

        when (mode) {
            Mode.PAUSED -> {
                // 0-260ms: entra na tela. 520-840ms: barras -> triângulo. a partir de 900ms: para de animar.
                val inT = (elapsed / 260f).coerceIn(0f, 1f)
                // A cubic ease-out: at 130 ms inT is 0.5, easeIn is 0.875 and scale is about 0.96.
                val easeIn = 1f - (1f - inT) * (1f - inT) * (1f - inT)
                alpha = easeIn
                scale = 0.7f + 0.3f * easeIn

                // Before 520 ms only the bars show. At 680 ms morphT is 0.5 and each glyph is
                // drawn at half strength.
                val morphT = ((elapsed - 520f) / 320f).coerceIn(0f, 1f)
                pauseGlyphAlpha = 1f - morphT
                playGlyphAlpha = morphT

                // By 900 ms every value has settled at alpha 1, scale 1 and the triangle alone, so
                // this last frame is drawn and no more are requested.
                if (elapsed >= 900f) keepAnimating = false
            }
            else -> {
                // 0-520ms: círculo sai, crescendo levemente, com o triângulo visível.
                val outT = (elapsed / 520f).coerceIn(0f, 1f)
                // At 260 ms outT is 0.5, easeOut is 0.75, scale is 1.375 and alpha is 0.5.
                val easeOut = 1f - (1f - outT) * (1f - outT)
                alpha = 1f - outT
                scale = 1.0f + 0.5f * easeOut
                pauseGlyphAlpha = 0f
                playGlyphAlpha = 1f

                // The view is hidden before anything is drawn, and no further frame is requested.
                if (outT >= 1f) {
                    mode = Mode.NONE
                    setVisibility(GONE)
                    return
                }
            }
        }

        val cx = width / 2f
        val cy = height / 2f
        // Width 330 gives radius 100, which the RESUMED scale can grow to 150, still inside half
        // the width.
        val baseRadius = width / 2f / 1.65f

        canvas.save()
        canvas.scale(scale, scale, cx, cy)

        fill.alpha = (179 * alpha).toInt()  // ~0.7
        canvas.drawCircle(cx, cy, baseRadius, fill)

        if (pauseGlyphAlpha > 0f) {
            glyph.alpha = (255 * alpha * pauseGlyphAlpha).toInt()
            val barW = baseRadius * 0.20f
            val barH = baseRadius * 0.80f
            val gap = barW * 0.45f
            // Each bar is barW wide: the left one runs from cx-1.45*barW to cx-0.45*barW. With
            // radius 100 that is cx-29 to cx-9, and the bars are 80 tall.
            bar.set(cx - barW * 1.45f, cy - barH / 2f, cx - gap, cy + barH / 2f)
            canvas.drawRoundRect(bar, barW * 0.3f, barW * 0.3f, glyph)
            bar.set(cx + gap, cy - barH / 2f, cx + barW * 1.45f, cy + barH / 2f)
            canvas.drawRoundRect(bar, barW * 0.3f, barW * 0.3f, glyph)
        }

        if (playGlyphAlpha > 0f) {
            glyph.alpha = (255 * alpha * playGlyphAlpha).toInt()
            val size = baseRadius * 0.42f
            path.reset()
            // The left edge sits at cx-0.55*size and the tip at cx+size. With radius 100, size is
            // 42, the x span runs from cx-23.1 to cx+42, and the triangle is 84 tall.
            path.moveTo(cx - size * 0.55f, cy - size)
            path.lineTo(cx + size * 1.0f, cy)
            path.lineTo(cx - size * 0.55f, cy + size)
            path.close()
            canvas.drawPath(path, glyph)
        }

        canvas.restore()

        if (keepAnimating) postInvalidateOnAnimation()
    }
}
