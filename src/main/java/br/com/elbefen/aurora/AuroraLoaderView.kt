/*
 * Draws an animated loading screen on a Canvas and keeps its own frame loop going by reposting an
 * invalidate at the end of onDraw while `running` is true. Callers move it between phases: begin()
 * restarts LOADING, finish() switches to DONE so the fill rises, fades the view out and then runs
 * the callback, fail() switches to FAILED with red colours and a retry button, and hideNow() stops
 * it at once. Each frame eases a fill level toward a target set by the phase and smooths a speed
 * sample read from NetMeter at most every 150 ms. It then lays out the shape, the name, the
 * subtitle, the speed bars and the failure text, all sized from one value.
 */
package br.com.elbefen.aurora

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import androidx.core.view.isVisible
import java.util.Locale
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Tela de carregamento da Aurora Player em Canvas: um play que se enche
 * como líquido colorido, com cometa em loop, nome com brilho
 * serpenteante e barras de velocidade medidas pelo NetMeter.
 * Visível até finish()/hideNow().
 */
class AuroraLoaderView(context: Context, private val u: Float) : View(context) {

    /**
     * The phase picks the fill target, the colour set and whether the comet loops.
     */
    private enum class Phase { LOADING, DONE, FAILED }

    private var phase = Phase.LOADING
    /**
     * This is the time origin for `elapsed`, which drives every animation, and begin() resets it.
     */
    private var startAt = SystemClock.uptimeMillis()
    private var lastFrame = startAt
    /**
     * This is the fill fraction, eased toward the phase target. LOADING can reach at most about
     * 0.82, so only DONE passes the 0.97 threshold.
     */
    private var level = 0f
    /**
     * This is the moment a DONE fill first passed 0.97; the fade starts 250 ms later.
     */
    private var readyAt = 0L
    /**
     * This is the start of the 600 ms fade-out; zero means no fade has started.
     */
    private var hiddenAt = 0L
    private var lastSpeedRead = 0L
    /**
     * It is set true by begin(), fail() and onDraw and is never cleared here, so the speed row
     * shows from the first frame.
     */
    private var speedOn = false
    private var speedBps = 0.0
    /**
     * This is the smoothed value shown on screen, trailing the raw sample `speedBps`.
     */
    private var speedShown = 0.0
    private var retryText = ""
    /**
     * The frame loop reposts only while this is true.
     */
    private var running = false
    /**
     * This is the callback from finish(). It is cleared before it runs, so it runs at most once.
     */
    private var onHidden: (() -> Unit)? = null

    // --- geometria do play ---
    private val play = Path().apply {
        // The points sit in a 200×200 design box and form a rounded triangle. onDraw scales the
        // shape by size/200 and centres it.
        moveTo(72f, 36f); quadTo(52f, 25f, 52f, 48f)
        lineTo(52f, 152f); quadTo(52f, 175f, 72f, 164f)
        lineTo(162f, 113f); quadTo(182f, 100f, 162f, 87f); close()
    }
    private val playScaled = Path()
    private val clipPath = Path()
    private val wavePath = Path()
    private val cometPath = Path()
    private val measure = PathMeasure(play, true)
    /**
     * The same matrix is reused every frame to map the design box to pixels.
     */
    private val matrix = Matrix()

    // --- cores (ARGB) ---
    private val bg = Color.BLACK
    private val violet = Color.parseColor("#8B6CF6")
    private val cyan = Color.parseColor("#22C7E8")
    private val green = Color.parseColor("#3EF0A3")
    private val ink = Color.parseColor("#F3F5FF")

    // --- pinceis ---
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val waveP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlineP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(36, 243, 245, 255)
    }
    private val cometP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = ink
    }
    private val starP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink }
    private val glowP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL); color = ink; textAlign = Paint.Align.LEFT
    }
    private val speedP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        color = Color.argb(190, 243, 245, 255)
    }
    private val barP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    // --- estado de falha: vermelho + "tentar novamente" ---
    private val red = Color.parseColor("#FF5C7A")
    private val redMid = Color.parseColor("#E8384F")
    private val redDeep = Color.parseColor("#A81E36")
    private val btnFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val msgP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textAlign = Paint.Align.CENTER; color = red
    }
    private val detailP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER; color = Color.argb(165, 243, 245, 255)
    }

    private val statusP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER; color = Color.argb(180, 243, 245, 255)
    }

    val isFailed: Boolean get() = phase == Phase.FAILED

    /** Legenda de status durante a recuperação automática. */
    fun retrying(n: Int, total: Int) {
        retryText = "Tentando reconectar $n/$total…"
        postInvalidateOnAnimation()
    }

    /** Limpa a legenda de status. */
    fun clearStatus() { retryText = "" }

    /**
     * Estado de FALHA: enchimento vermelho + "Não foi possível estabelecer
     * conexão com o canal" + botão "tentar novamente".
     */
    fun fail() {
        phase = Phase.FAILED
        retryText = ""
        speedBps = 0.0; speedShown = 0.0; speedOn = true
        readyAt = 0L; hiddenAt = 0L
        alpha = 1f; isVisible = true; running = true
        postInvalidateOnAnimation()
    }

    fun begin() {
        // Repeated calls while already loading on screen return here, so the animation is not
        // restarted.
        if (isVisible && phase == Phase.LOADING && running) return
        phase = Phase.LOADING; startAt = SystemClock.uptimeMillis(); lastFrame = startAt
        level = 0f; readyAt = 0L; hiddenAt = 0L
        speedOn = true; speedShown = 0.0; retryText = ""; NetMeter.reset()
        alpha = 1f; isVisible = true; running = true
        postInvalidateOnAnimation()
    }

    /**
     * If the view is already hidden, the callback runs right away. Otherwise it is stored, and a
     * later call replaces an earlier callback that has not run yet.
     */
    fun finish(done: (() -> Unit)? = null) {
        if (phase == Phase.FAILED) return  // em falha, ignora; só begin() sai desse estado
        if (!isVisible) { done?.invoke(); return }
        onHidden = done; phase = Phase.DONE; postInvalidateOnAnimation()
    }

    /**
     * It does not run the onHidden callback. The alpha is reset so the next show starts opaque.
     */
    fun hideNow() {
        running = false; isVisible = false; alpha = 1f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isVisible) { running = true; postInvalidateOnAnimation() }
    }

    override fun onDetachedFromWindow() { running = false; super.onDetachedFromWindow() }

    /**
     * Only changes to this view's own visibility restart the loop.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView === this && visibility == VISIBLE) { running = true; postInvalidateOnAnimation() }
    }

    /**
     * The pt-BR locale gives a decimal comma, for example 12.345 with one digit becomes "12,3".
     */
    private fun formatWithUnit(v: Double, unit: String, fracDigits: Int): Pair<String, String> =
        String.format(Locale("pt", "BR"), "%.${fracDigits}f", v) to unit

    /**
     * Examples: 12_345_678 gives "12,3" Mbps, 850 gives "850" bps, 0.4 gives "0" kbps, and a
     * negative value counts as 0.
     */
    private fun formatBits(bps: Double): Pair<String, String> {
        val v = max(0.0, bps)
        if (v < 1.0) return "0" to "kbps"
        return when {
            v >= 1e9 -> formatWithUnit(v / 1e9, "Gbps", 2)
            v >= 1e6 -> formatWithUnit(v / 1e6, "Mbps", 1)
            v >= 1e3 -> formatWithUnit(v / 1e3, "kbps", 0)
            else -> formatWithUnit(v, "bps", 0)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // The 0.1 s cap keeps a long pause between frames from jumping the easing.
        val dt = minOf(0.1f, (now - lastFrame) / 1000f)
        lastFrame = now
        val elapsed = (now - startAt) / 1000f

        val target = when {
            phase == Phase.FAILED -> 0.30f
            // The curve approaches 0.78 with a ±0.04 wobble. At 1.6 s it is about 0.78·0.632 ≈
            // 0.49 plus the wobble.
            phase == Phase.LOADING -> 0.78f * (1f - exp(-elapsed / 1.6f)) + 0.04f * sin(elapsed * 2.2f)
            else -> 1f
        }
        // The easing does not depend on frame rate. At 60 fps dt is 1/60 and the step is 0.06; at
        // 30 fps it is 1−0.94² ≈ 0.116, the same as two 60 fps frames.
        val step = 1f - 0.94.pow((dt * 60f).toDouble()).toFloat()
        level += (target - level) * step

        // The meter is sampled only after more than 150 ms; in between, frames reuse the last
        // sample.
        if (now - lastSpeedRead > 150L) {
            lastSpeedRead = now
            speedBps = if (phase == Phase.FAILED) 0.0 else NetMeter.bitsPerSecond()
            speedOn = true
        }
        if (speedOn) {
            // The shown speed closes 20% of the gap per 1/60 s.
            val sstep = 1f - 0.8.pow((dt * 60f).toDouble()).toFloat()
            speedShown += (speedBps - speedShown) * sstep
        }

        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawColor(bg)

        val failed = phase == Phase.FAILED
        val cPri = if (failed) red else violet
        val cMid = if (failed) redMid else cyan
        val cDeep = if (failed) redDeep else green

        // When finish() is called from a level of 0.78, the gap of 0.22 falls below 0.03 after
        // about 32 frames at 60 fps, roughly 0.5 s.
        if (phase == Phase.DONE && level > 0.97f && readyAt == 0L) readyAt = now
        // The fade runs from 0 to 1 over 600 ms. Below, it also shrinks the shape by up to 8%.
        val fadeOut = if (hiddenAt == 0L) 0f else minOf(1f, (now - hiddenAt) / 600f)

        // --- layout ---
        // Size follows 32% of the smaller side, kept between 110·u and 240·u.
        val size = minOf(minOf(w, h) * 0.32f, 240f * u).coerceAtLeast(110f * u)
        val nameSize = size * 0.28f
        val subSize = size * 0.085f
        val speedSize = size * 0.10f
        val pad = size * 0.16f
        // The failed layout reserves 0.66·size below for the message and the button.
        val extra = if (failed) size * 0.66f else pad   // espaço do botão tentar novamente
        // For example, size 200 stacks 200+124+44+32 = 400 px, centred vertically by `top`.
        val totalH = size + size * 0.62f + size * 0.22f + extra
        val top = (h - totalH) / 2f
        val cx = w / 2f
        val cy = top + size / 2f
        val s = size / 200f * (1f - fadeOut * 0.08f)

        // Scaling comes before translating, so the design centre (100,100) lands on (cx, cy).
        matrix.reset(); matrix.postScale(s, s); matrix.postTranslate(cx - 100f * s, cy - 100f * s)
        play.transform(matrix, playScaled)

        // --- enchimento: ondas ---
        canvas.save()
        // The clip keeps the background and the waves inside the shape.
        clipPath.set(playScaled); canvas.clipPath(clipPath)
        fillP.color = 0xFF141B3D.toInt()
        canvas.drawRect(0f, 0f, w, h, fillP)
        // This is in design units: level 0 gives 185, below the shape, 1 gives 15, above it, and
        // 0.30 gives 134.
        val topY = 185f - level * 170f
        fun drawWave(color: Int, offset: Float, speed: Float) {
            waveP.color = color
            wavePath.reset()
            // Each wave period is 100 units, two 50-unit half-waves. Shifting the start by speed %
            // 100 scrolls the waves without a seam, and the path always spans past both sides of
            // the 0..200 box.
            var x = -100f + (speed % 100f)
            wavePath.moveTo(x, 0f)
            var up = true
            while (x < 420f) {
                val mx = x + 25f
                val ex = x + 50f
                wavePath.quadTo(mx, if (up) -9f else 9f, ex, 0f)
                x = ex; up = !up
            }
            // The path closes down to y=320 so that everything under the crests is filled.
            wavePath.lineTo(x, 320f); wavePath.lineTo(-100f + (speed % 100f), 320f); wavePath.close()
            canvas.save()
            // This places the wave's y=0 at topY+offset in the design box. Offsets 35 and 70 layer
            // the next two bands lower.
            canvas.translate(cx - 100f * s, cy - 100f * s + (topY + offset) * s)
            canvas.scale(s, s)
            canvas.drawPath(wavePath, waveP)
            canvas.restore()
        }
        // The three bands loop every 3.2 s, 2.4 s and 1.8 s; the middle one scrolls the other way.
        drawWave(cPri, 0f, -(elapsed / 3.2f % 1f) * 100f)
        drawWave(cMid, 35f, elapsed / 2.4f % 1f * 100f)
        drawWave(cDeep, 70f, -(elapsed / 1.8f % 1f) * 100f)
        canvas.restore()

        // --- contorno + cometa ---
        outlineP.strokeWidth = 3f * s
        canvas.drawPath(playScaled, outlineP)
        cometP.strokeWidth = 4f * s
        if (failed) {
            cometP.color = red; cometP.alpha = 230
            canvas.drawPath(playScaled, cometP)
            // The ink colour is restored so the other branches draw white; they set the alpha
            // themselves.
            cometP.color = ink
        } else if (phase == Phase.DONE && level > 0.97f) {
            cometP.alpha = 230
            canvas.drawPath(playScaled, cometP)
        } else {
            cometP.alpha = 255
            // The measure is built on the scaled path, so lengths are in pixels.
            val pm = PathMeasure(playScaled, true)
            val len = pm.length
            // The head goes round once every 1.6 s, with a tail of 16% of the perimeter.
            val d = (elapsed / 1.6f % 1f) * len
            val tail = len * 0.16f
            cometPath.reset()
            // At the end of the path the tail wraps around: with len 1000, d 900 and tail 160, it
            // draws 900..1000 plus 0..60.
            if (d + tail <= len) pm.getSegment(d, d + tail, cometPath, true)
            else { pm.getSegment(d, len, cometPath, true); pm.getSegment(0f, d + tail - len, cometPath, true) }
            canvas.drawPath(cometPath, cometP)
        }

        // --- estrelas piscando ---
        fun drawStar(px: Float, py: Float, rSize: Float, delay: Float) {
            // Each star twinkles on a 2.4 s cycle shifted by `delay`; `a` runs from 0 to 1 and is
            // 0 at the start of the cycle.
            val ph = ((elapsed - delay) / 2.4f) % 1f
            val a = 0.5f + 0.5f * sin(ph * 2f * PI.toFloat() - PI.toFloat() / 2f)
            // The alpha ranges from 63 to 255 while twinkling; when failed it stays dim at 38.
            starP.alpha = if (failed) 38 else (0.75f * a + 0.25f).times(255).toInt()
            val rr = rSize * s * (0.7f + 0.45f * a)
            canvas.drawCircle(cx - 100f * s + px * s, cy - 100f * s + py * s, rr, starP)
        }
        drawStar(168f, 40f, 5f, 0f)
        drawStar(186f, 64f, 2.5f, 0.8f)
        drawStar(30f, 30f, 2f, 1.5f)

        // --- nome com brilho serpenteante ---
        namePaint.textSize = nameSize
        val nameW = namePaint.measureText("Aurora")
        val nameY = top + size + nameSize * 1.05f
        val sweepT = (elapsed % 2.8f) / 2.8f
        // A smoothstep on a 2.8 s cycle makes the sweep slow down at both ends.
        val ease = sweepT * sweepT * (3 - 2 * sweepT)
        if (failed) {
            namePaint.shader = null; namePaint.color = ink
        } else {
            // The gradient is three times the word width, with its colour band at 0.38..0.66. At
            // ease 0 the band sits just left of the word, about −0.84..0 widths from its left
            // edge. At ease 1 it sits right of it, 1.14..1.98 widths, so the band sweeps across
            // the word.
            val sw = nameW * 3f
            val shader = LinearGradient(
                0f, 0f, sw, 0f,
                intArrayOf(ink, ink, green, cyan, violet, ink, ink),
                floatArrayOf(0f, 0.38f, 0.46f, 0.52f, 0.58f, 0.66f, 1f),
                Shader.TileMode.CLAMP
            )
            val m = Matrix()
            m.postTranslate(cx - nameW / 2f - (sw) * (1f - ease) * 0.66f, 0f)
            shader.setLocalMatrix(m)
            namePaint.shader = shader
        }
        canvas.drawText("Aurora", cx, nameY, namePaint)

        // --- PLAYER espaçado ---
        subPaint.textSize = subSize
        subPaint.alpha = 205
        // Letters are spaced by 55% of the text size. The trailing space is taken off so the word
        // stays centred.
        val spacing = subPaint.textSize * 0.55f
        var totalW = 0f
        for (i in "PLAYER".indices) totalW += subPaint.measureText("PLAYER"[i].toString()) + spacing
        totalW -= spacing
        var sx = cx - totalW / 2f
        val subY = nameY + subSize * 1.9f
        for (i in "PLAYER".indices) {
            canvas.drawText("PLAYER"[i].toString(), sx, subY, subPaint)
            sx += subPaint.measureText("PLAYER"[i].toString()) + spacing
        }

        // --- velocidade ---
        if (speedOn) {
            val (value, unit) = formatBits(speedShown)
            val valText = "$value $unit"
            speedP.textSize = speedSize
            val totalSpeedW = speedP.measureText(valText)
            val iconTotal = speedSize * 0.5f + speedSize * 0.95f + totalSpeedW
            val iconLeft = cx - iconTotal / 2f
            val barY = subY + speedSize * 2.2f
            // The bars pulse faster with speed: at 100 kbps or less the period is 1.4 s, at 1 Mbps
            // 0.875 s, and at 10 Mbps or more 0.35 s.
            val period = 1.4f - 1.05f * minOf(1.0, maxOf(0.0, log10(max(speedShown, 1.0) / 100_000.0) / 2.0)).toFloat()
            val bars = intArrayOf(green, cyan, violet)
            // Each bar takes a third of 0.95·speedSize, less a 2u gap.
            val barW = (speedSize * 0.95f) / 3f - 2f * u
            for (i in 0 until 3) {
                // Each bar is offset by a third of a cycle, so bar 0 lags bar 2 by 0.66. Only the
                // fraction is kept, so the phase stays in 0..1.
                val p = (elapsed / period - (2 - i) * 0.33f).let { it - floor(it.toDouble()).toFloat() }
                // The height swings between 30% and 100% of speedSize; when failed it stays flat
                // at 30%.
                val hh = if (failed) speedSize * 0.30f else (0.3f + 0.7f * (0.5f + 0.5f * sin(p * 2f * PI.toFloat() - PI.toFloat() / 2f))) * speedSize
                // When failed the bars keep their hue but drop to alpha 0x99.
                barP.color = if (failed) (bars[i] and 0x00FFFFFF) or 0x99000000.toInt() else bars[i]
                val bx = iconLeft + i * (speedSize * 0.95f / 3f)
                rect.set(bx, barY - hh, bx + barW, barY)
                canvas.drawRoundRect(rect, 2f * u, 2f * u, barP)
            }
            // The text starts after the bar block plus a gap of half the text size.
            canvas.drawText(valText, iconLeft + speedSize * 0.95f + speedSize * 0.5f, barY, speedP)

            // --- mensagem de falha + botão "tentar novamente" ---
            val smallPx = max(size * 0.088f, 13f * u)
            if (failed) {
                msgP.textSize = smallPx * 1.25f
                val msgY = barY + smallPx * 2.5f
                canvas.drawText("Não foi possível estabelecer conexão com o canal", cx, msgY, msgP)
                detailP.textSize = smallPx
                canvas.drawText("Tente novamente em instantes.", cx, msgY + smallPx * 1.7f, detailP)

                val btnW = smallPx * 10f
                val btnH = smallPx * 2.5f
                val btnTop = msgY + smallPx * 2.6f
                rect.set(cx - btnW / 2f, btnTop, cx + btnW / 2f, btnTop + btnH)
                btnFill.color = Color.argb(30, 255, 92, 122)
                canvas.drawRoundRect(rect, smallPx * 0.8f, smallPx * 0.8f, btnFill)
                btnStroke.color = Color.argb(150, 255, 92, 122)
                btnStroke.strokeWidth = max(1.5f * u, 2f)
                canvas.drawRoundRect(rect, smallPx * 0.8f, smallPx * 0.8f, btnStroke)
                btnStroke.color = Color.argb(235, 255, 92, 122)
                btnStroke.strokeWidth = max(3f * u, 3f)
                // A negative inset enlarges the rect, so this third stroke draws an outer ring
                // around the button.
                rect.inset(-btnStroke.strokeWidth * 1.2f, -btnStroke.strokeWidth * 1.2f)
                canvas.drawRoundRect(rect, smallPx * 1.0f, smallPx * 1.0f, btnStroke)
                statusP.textSize = smallPx * 1.05f
                statusP.color = ink
                canvas.drawText("Tentar novamente", cx, btnTop + btnH / 2f + smallPx * 0.36f, statusP)
                // The caption colour is restored for the retry status line used outside failure.
                statusP.color = Color.argb(180, 243, 245, 255)
            } else {
                // --- status de recuperação (legenda discreta, abaixo da velocidade) ---
                if (retryText.isNotEmpty()) {
                    statusP.textSize = smallPx
                    canvas.drawText(retryText, cx, barY + smallPx * 2.4f, statusP)
                }
            }
        }

        // auto-hide após transbordo (fade 600ms)
        if (readyAt != 0L && now - readyAt > 250L) {
            if (hiddenAt == 0L) hiddenAt = now
            val t = minOf(1f, (now - hiddenAt) / 600f)
            alpha = 1f - t
            if (t >= 1f) {
                running = false; isVisible = false; alpha = 1f
                // The callback is cleared before it runs, so it runs once. Returning skips the
                // repost, which ends the loop.
                val cb = onHidden; onHidden = null; cb?.invoke(); return
            }
        }

        // Without this repost no further frame is drawn, since onDraw is what drives the
        // animation.
        if (running) postInvalidateOnAnimation()
    }
}
