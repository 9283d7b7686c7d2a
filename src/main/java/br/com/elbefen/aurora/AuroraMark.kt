package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * A marca Aurora desenhada no Canvas.
 * Em loop (`loop=true`) vira um loader cujo preenchimento segue `level`;
 * em one-shot reproduz a animação de abertura a partir de `play()`.
 */
internal class AuroraMark(
    context: Context,
    private val loop: Boolean,
    // quando não-nulo, desenha a marca completa (ícone + wordmark)
    // em vez da marca nua
    private val word: Drawable? = null,
) : View(context) {

    /**
     * Not clamped: with q = level, the first wave crest sits at 185 - 170 * level, so 0 puts it at
     * 185 and 1 at 15; values outside 0..1 push it past those heights.
     */
    var level: Float = 1f                          // 0..1 — altura do preenchimento em loop
    private var startedAt = 0L

    // closed silhouette in a 200x200 box
    private val shape = Path().apply {
        moveTo(72f, 36f)
        quadTo(52f, 25f, 52f, 48f)
        lineTo(52f, 152f)
        quadTo(52f, 175f, 72f, 164f)
        lineTo(162f, 113f)
        quadTo(182f, 100f, 162f, 87f)
        close()
    }
    /**
     * forceClosed is true, so the length includes the closing edge back to (72, 36).
     */
    private val measure = PathMeasure(shape, true)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // apaga tudo o que fica fora da forma
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        color = Color.BLACK
    }
    /**
     * Inverse winding fills everything outside the outline; the mask paint erases that region from
     * the layer.
     */
    private val outside = Path(shape).apply { fillType = Path.FillType.INVERSE_WINDING }
    private val wave = Path()
    private val seg = Path()

    init { setLayerType(View.LAYER_TYPE_HARDWARE, null) }

    // reinicia a animação one-shot a partir de agora
    fun play() { startedAt = SystemClock.uptimeMillis(); invalidate() }

    /**
     * Ease-out cubic of t remapped from [from, to] and clamped; halfway gives u = 0.5 and 1 - 0.5³
     * = 0.875.
     */
    private fun ease(t: Float, from: Float, to: Float): Float {
        val u = ((t - from) / (to - from)).coerceIn(0f, 1f)
        val q = 1 - u; return 1 - q * q * q
    }

    override fun onDraw(c: Canvas) {
        word?.let { d ->
            // escala uniforme pela altura (280 unidades de design)
            val s = height / 280f
            // marca grande: o ícone é ampliado 1.4x
            c.save(); c.scale(s, s)
            c.save(); c.scale(1.4f, 1.4f); drawMark(c); c.restore()
            // wordmark à direita do ícone
            d.setBounds(298, 36, 864, 268)
            d.draw(c)
            c.restore()
        } ?: run {
            // scale the 200x200 design to this view's width
            val s = width / 200f
            // Only width sets the scale; extra height stays empty.
            c.save(); c.scale(s, s); drawMark(c); c.restore()
        }
        // redesenha continuamente
        nextFrame(40L)
    }

    private fun drawMark(c: Canvas) {
        // Fraction of the 2600 ms run; before play() startedAt is 0, so uptime normally clamps
        // this to 1 and the final frame is drawn.
        val elapsed = if (loop) 1f else ((SystemClock.uptimeMillis() - startedAt) / 2600f).coerceIn(0f, 1f)
        val growT = if (loop) 0f else {
            // pulso de escala: sobe entre 0.5 e 0.62 e recua até 1
            val up = ease(elapsed, 0.5f, 0.62f)
            val out = ease(elapsed, 0.62f, 1f)
            // At 0.62 this peaks at 1; at 1 it settles at 1 - 0.9 = 0.1, so the mark stays 0.7%
            // larger with a faint glow.
            max(0f, up - out * 0.9f)
        }
        // Scales about the box centre (100, 100), at most 7%.
        c.save(); c.scale(1f + 0.07f * growT, 1f + 0.07f * growT, 100f, 100f)
        // clarão radial por baixo da marca: #3EF0A3 → #8B6CF6 → transparente
        if (!loop && growT > 0f) {
            paint.style = Paint.Style.FILL
            // Rebuilt every frame because the stop alphas follow growT.
            paint.shader = RadialGradient(105f, 100f, 98f, intArrayOf(
                Color.argb((150 * growT).toInt(), 0x3E, 0xF0, 0xA3),
                Color.argb((90 * growT).toInt(), 0x8B, 0x6C, 0xF6),
                Color.TRANSPARENT), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(105f, 100f, 98f, paint)
            // Cleared so later fills use the plain colour.
            paint.shader = null
        }

        // One-shot fill rises over the first 60% of the run (1560 ms).
        val q = if (loop) level else ease(elapsed, 0f, 0.6f)
        val t = clockSeconds()
        // scroll period (s) of the 3 waves — one-shot slower
        val periods = if (loop) floatArrayOf(3.2f, 2.4f, 1.8f) else floatArrayOf(7f, 5.5f, 9f)
        val cols = intArrayOf(Color.parseColor("#8B6CF6"), Color.parseColor("#22C7E8"), Color.parseColor("#3EF0A3"))

        // Offscreen layer so DST_OUT erases only the waves and backdrop, not what is already on
        // the canvas.
        val layer = c.saveLayer(0f, 0f, 200f, 200f, null)
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#141B3D"); c.drawRect(0f, 0f, 200f, 200f, paint) // fill
        for (i in 0..2) {
            val amp = 4.5f
            // Each wave sits 35 lower, so later colours cover the bottom of earlier ones; q = 0.5
            // gives 100, 135 and 170.
            val baseY = 185f - 170f * q + i * 35f  // wave sits low → rises with q
            // Shift of up to one 100-unit wavelength per period; the middle wave scrolls the other
            // way.
            val off = 100f * ((t % periods[i]) / periods[i]) * (if (i == 1) -1f else 1f)
            // Starting at y = 400 closes the polygon below the box, so everything under the crest
            // is filled.
            wave.reset(); wave.moveTo(0f, 400f)
            var x = 0f
            // 5-unit steps give 41 points, including x = 200.
            while (x <= 200f) {
                val y = baseY - sin((x + off) * 2f * Math.PI / 100f).toFloat() * amp
                wave.lineTo(x, y); x += 5f
            }
            wave.lineTo(200f, 400f); wave.close()
            paint.color = cols[i]; c.drawPath(wave, paint)
        }
        c.drawPath(outside, maskPaint)   // keep only the silhouette
        c.restoreToCount(layer)

        // quiet base stroke (outline stays visible)
        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 5f; paint.color = Color.argb(36, 0xF3, 0xF5, 0xFF)
        c.drawPath(shape, paint)

        // bright segment travelling the outline
        paint.strokeWidth = 6f; paint.color = Color.parseColor("#F3F5FF")
        val len = measure.length
        seg.reset()
        if (loop) {
            // Start point laps the outline every 2.4 s.
            val start = (((t / 2.4f) % 1f)) * len
            val segLen = 0.16f * len
            measure.getSegment(start, Math.min(start + segLen, len), seg, true)
            c.drawPath(seg, paint)
            // Past the end, the rest is drawn from 0: start 0.9L with 0.16L adds 0..0.06L.
            if (start + segLen > len) {
                seg.reset(); measure.getSegment(0f, start + segLen - len, seg, true); c.drawPath(seg, paint)
            }
        } else {
            // easeInOutCubic over the first half of the animation
            val tt = (elapsed / 0.5f).coerceIn(0f, 1f)
            // tt = 0.25 gives 0.0625 and tt = 0.75 gives 0.9375; the outline is fully traced at
            // 1300 ms.
            val u = if (tt < 0.5f) 4 * tt * tt * tt else 1 - (-2.0 * tt + 2.0).pow(3.0).toFloat() / 2f
            measure.getSegment(0f, len * u, seg, true)
            c.drawPath(seg, paint)
        }
        paint.style = Paint.Style.FILL

        // dois brilhos pulsantes sobre a borda; no one-shot eles aparecem aos poucos
        val star = if (loop) 1f else ease(elapsed, 0.4f, 0.7f)
        drawStar(t, star, c, 170f, 40f, 8f, 0f)
        drawStar(t, star, c, 190f, 66f, 4f, 0.8f)

        // Matches the save before the pulse scale.
        c.restore()
    }

    // brilho: alfa e raio pulsam num ciclo de 2.4 s
    private fun drawStar(t: Float, a: Float, c: Canvas, cx: Float, cy: Float, r: Float, phase: Float) {
        // b is 0 at the start of each cycle and 1 at 1.2 s; alpha spans 25..100% and radius
        // 0.7..1.15 r.
        val b = 0.5f - 0.5f * cos(2f * Math.PI.toFloat() * (((t + phase) / 2.4f) % 1f))
        paint.color = Color.argb(((255 * a) * (0.25f + 0.75f * b)).toInt(), 0xF3, 0xF5, 0xFF)
        c.drawCircle(cx, cy, r * (0.7f + 0.45f * b), paint)
    }
}
